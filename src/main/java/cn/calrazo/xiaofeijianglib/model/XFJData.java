/*
 * Decodes three-byte tyre sensor frames into pressure, temperature or voltage readings for one of
 * four tyre positions, and keeps the latest values per position in a serializable Set. parse takes
 * the position from the high nibble of the first byte and the reading type from its low nibble.
 * Set.merge combines each new reading with what is stored for that tyre, keeping the fields the
 * new type does not carry. Generator delivers synthetic frames on the main thread every three
 * seconds to the main activity's service, as if a device sent them.
 */
package cn.calrazo.xiaofeijianglib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.calrazo.xiaofeijianglib.activity.XFJMainActivity;
import cn.calrazo.xiaofeijianglib.util.ClassExtensionUtil;

import hk.teldato.ble.ILBLEDeviceCharacteristic;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class XFJData implements Serializable {
    private static final String TAG = "XFJData";

    public XFJData(){
        super();
    }
    /**
     * Copies every field; Set.getData and merge use this so callers never hold stored objects.
     */
    public XFJData(XFJData other){
        position = other.position;
        type = other.type;
        pressure = other.pressure;
        voltage = other.voltage;
        temperature = other.temperature;
    }
    /**
     * Returns null if ClassExtensionUtil throws.
     */
    public static Model getModel(){
        Model model = null;
        try {
            model = ClassExtensionUtil.getInstance(Model.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
    /*
     * Convert a byte(which is a signed byte) to a normal int(0-255)
     * */
    private static int byteToInt(byte b)//转成int类型
    {
        return b & 0xFF;
    }
    /**
     * Needs at least three bytes, otherwise returns null. The high nibble minus one is the
     * position and the low nibble is the type, so first byte 0x21 gives FrontRight and Voltage. A
     * first byte with its top bit set is negative as a Java byte, so both indexes go negative and
     * the frame is rejected. Positions above 4 and types above 2 are rejected too.
     */
    public static XFJData parse(byte value[]){
        if (value.length < 3){
            return null;
        }else {
            int positionIndex = (value[0] >> 4) - 1;
            int typeIndex = value[0] % 16;
            if (positionIndex < 0 || positionIndex >= TirePosition.values().length
                    || typeIndex < 0 || typeIndex >= TireInfoType.values().length) {
                return null;
            }
            XFJData xfjData = new XFJData();
            xfjData.position = TirePosition.values()[positionIndex];	//Position
            xfjData.type = TireInfoType.values()[typeIndex];
            // Pressure sets temperature, then falls through to set pressure as well; Leaking sets
            // pressure only. For example, a second byte of 200 gives pressure 2.74 and a third
            // byte of 80 gives temperature 30.
            switch (xfjData.type){
                case Pressure:
                    xfjData.temperature = byteToInt(value[2]) - 50;
                case Leaking:
                    xfjData.pressure = byteToInt(value[1]) * 1.37 / 100.0;
                    break;
                case Voltage:
                    // A second byte of 100 gives 4 - 1.08 = 2.92.
                    xfjData.voltage = 4 - byteToInt(value[1]) * 0.0108f;	 //Voltage
                    break;
            }
            return xfjData;
        }
    }


    public double pressure;
    public float voltage;
    public float temperature;
    public TirePosition position;
    public TireInfoType type;

    /**
     * Works on a copy and overwrites only the fields the incoming type carries, keeping earlier
     * values for the rest. The type becomes the incoming one.
     */
    private XFJData merge(XFJData data){
        XFJData xfjData = new XFJData(this);

        switch (data.type){
            case Pressure:
                xfjData.temperature = data.temperature;
            case Leaking:
                xfjData.pressure = data.pressure;
                break;
            case Voltage:
                xfjData.voltage = data.voltage;
                break;
        }

        xfjData.type = data.type;

        return xfjData;
    }

    @Override
    public String toString() {
        return position.name() + " - " + type.name() + ", pressure:" + pressure + ", voltage:" + voltage + ", temp:" + temperature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof XFJData)) return false;

        XFJData xfjData = (XFJData) o;

        if (Double.compare(xfjData.pressure, pressure) != 0) return false;
        if (Float.compare(xfjData.temperature, temperature) != 0) return false;
        if (Float.compare(xfjData.voltage, voltage) != 0) return false;
        if (position != xfjData.position) return false;
        return type == xfjData.type;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = position != null ? position.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        temp = Double.doubleToLongBits(pressure);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (voltage != +0.0f ? Float.floatToIntBits(voltage) : 0);
        result = 31 * result + (temperature != +0.0f ? Float.floatToIntBits(temperature) : 0);
        return result;
    }

    /**
     * Holds at most one reading per tyre, keyed by TirePosition ordinal.
     */
    public static class Set implements Serializable{
        static final long serialVersionUID = 5722856840470174361l;

        private Map<Integer, XFJData> dataSet = new HashMap<>(4);

        /**
         * A tyre's first reading is stored as given. Later readings replace it with a merged copy,
         * so a stored object is never changed in place.
         */
        public void merge(XFJData data){
            int key = data.position.ordinal();
            XFJData value = dataSet.get(key);
            if (value != null){
                value = value.merge(data);
            }else{
                value = data;
            }
            dataSet.put(key, value);
        }

        /**
         * Returns a copy, or null when that position has no reading yet.
         */
        public XFJData getData(int position){
            XFJData xfjData = dataSet.get(position);

            if (xfjData == null){
                return null;
            }

            return new XFJData(xfjData);
        }

        /**
         * Both return the map's live views, so removals through them reach the stored data.
         */
        public java.util.Set<Integer> getAllKeys(){
            return dataSet.keySet();
        }
        public Collection<XFJData> getAllValues(){
            return dataSet.values();
        }

        /**
         * Counts tyre positions, not stored readings.
         */
        public int count(){
            return TirePosition.values().length;
        }
    };

    public enum TirePosition{
        FrontLeft, FrontRight, RearLeft, RearRight
    }

    public enum TireInfoType{
        Pressure, Voltage, Leaking
    }

    /**
     * Builds test frames on a timer; generate only uses sample.
     */
    public static class Generator {
        static int tirenumber = 0; //返回胎号 1~4
        static int r = 0;
        static int value = 0;
        private static final long INTERVAL = 3000;
        private Context context;
        private static Generator instance = new Generator();
        public static Generator getInstance(){
            return instance;
        }
        private boolean isGenerating = false;
        /**
         * Bound to the main looper, so each frame is delivered on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Picks a random type for the low nibble, a position 1 to 4 for the high nibble, and a
         * random second byte.
         */
        private static byte[] random() {
            byte[] buf = new byte[3];
            int r = ((int) (Math.random() * 1000)) % 3; //三种类型切换
            if (r == 0) { //返回胎压值
                buf[0] = (byte) ((((int) (Math.random() * 1000)) % 4 + 1) << 4);
                buf[1] = (byte) (((int) (Math.random() * 1000)) % 256);
                buf[2] = (byte) (((int) (Math.random() * 1000)) % 256);
            } else if (r == 1) { //返回电压值
                buf[0] = (byte) ((((int) (Math.random() * 1000)) % 4 + 1) << 4 | 0x01);
                buf[1] = (byte) (((int) (Math.random() * 1000)) % 256);
                buf[2] = (byte) 0x55;
            } else {  //返回漏气状态
                buf[0] = (byte) ((((int) (Math.random() * 1000)) % 4 + 1) << 4 | 0x02);
                buf[1] = (byte) (((int) (Math.random() * 1000)) % 256);
                buf[2] = (byte) 0x55;
            }
            return buf;
        }

        /**
         * Steps through all four tyres for one type, then moves to the next type. After all three
         * types, the shared value rises by 16 and wraps to 0 at 256.
         */
        private static byte[] sweep() {
            byte[] buf = new byte[3];
            if (r == 0) { //返回胎压值
                buf[0] = (byte) ((tirenumber % 4 + 1) << 4);
                buf[1] = (byte) (Generator.value);
                buf[2] = (byte) (Generator.value);
            } else if (r == 1) { //返回电压值
                buf[0] = (byte) ((tirenumber % 4 + 1) << 4 | 0x01);
                buf[1] = (byte) (Generator.value);
                buf[2] = (byte) 0x55;
            } else {  //返回漏气状态
                buf[0] = (byte) ((tirenumber % 4 + 1) << 4 | 0x02);
                buf[1] = (byte) (Generator.value);
                buf[2] = (byte) 0x55;
            }
            tirenumber++;
            if (tirenumber == 4) {
                tirenumber = 0;
                r++;
                if (r == 3) {
                    r = 0;
                    Generator.value += 16;
                    if (Generator.value >= 256) {
                        Generator.value = 0;
                    }
                }
            }
            return buf;
        }

        static byte[][] testData = new byte[][]{
                new byte[]{(byte) 0x10, (byte) 0xCD, (byte) 0x14}, //FL
                new byte[]{(byte) 0x20, (byte) 0xD2, (byte) 0x1E}, //FR
                new byte[]{(byte) 0x30, (byte) 0xD7, (byte) 0x28}, //RL
        };

        /**
         * Shares r with sweep and returns the three fixed frames in turn.
         */
        private static byte[] sample() {
            if (r >= testData.length) {
                r = 0;
            }
            return testData[r++];
        }

        public void start(Context context){
            isGenerating = true;
            this.context = context;
            // A run still pending from an earlier start is dropped, so only one loop posts.
            handler.removeCallbacks(runnable);
            // Produces the first frame immediately rather than after one interval.
            runnable.run();
        }
        public void stop(){
            // The loop ends when the next run sees the flag cleared and does not repost; a run
            // already queued still fires once.
            isGenerating = false;
        }

        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                generate();

                if (isGenerating) {
                    handler.postDelayed(this, INTERVAL);
                }
            }
        };


        /**
         * The context must be an XFJMainActivity. The frame goes to its service with an empty
         * string as the first argument, and nothing is sent while the service is null.
         */
        private void generate() {
            ILBLEDeviceCharacteristic characteristic = new ILBLEDeviceCharacteristic(sample());
            if (((XFJMainActivity)context).getService()!=null) {
                ((XFJMainActivity) context).getService().onCharacteristicChange("", characteristic);
            }
        }
    }


}
