/*
 * Decodes 3-byte tire sensor frames into per-tire readings and keeps the latest combined reading
 * for each tire. parse reads the tire position and reading type from the first byte and converts
 * the other bytes. Set.merge folds each new reading into the entry stored for its tire, so fields
 * a frame does not carry are kept. Generator builds random frames on the main thread every 3000 ms
 * and sends them through the same parse, model merge and bus post that live sensor data takes.
 */
package cn.calrazo.xiaofeijiang.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.calrazo.xiaofeijiang.util.XFJBus;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class XFJData implements Serializable
{

    private static final String TAG = "XFJData";

    /**
     * Set by parse from the header's high nibble; Set uses its ordinal as the map key.
     */
    public TirePosition position;
    public TireInfoType type;

    /**
     * In a freshly parsed object, only Pressure and Leaking frames write pressure, only Pressure
     * frames write temperature and only Voltage frames write voltage; the other fields stay 0.
     */
    public double pressure;
    public float voltage; // Voltage
    public float temperature; // Celsius

    public XFJData()
    {
        super();
    }

    /**
     * Copies all five fields into a new object; merge and Set.getData use it so the stored entry
     * is not shared with the result.
     */
    public XFJData(XFJData data)
    {
        super();
        this.position = data.position;
        this.type = data.type;
        this.pressure = data.pressure;
        this.voltage = data.voltage;
        this.temperature = data.temperature;
    }

    /**
     * Reads a byte as unsigned 0..255, e.g. (byte) 200, stored as -56, gives back 200.
     */
    private static int byteToInt(byte b)
    {
        return b >= 0 ? b : b + 256;
    }

    /**
     * Returns null for null input, fewer than 3 bytes, a high nibble of 0 or above 4, or a low
     * nibble above 2. For example, header 0x21 gives position index 1 (FrontRight) and type index
     * 1 (Voltage).
     */
    public static XFJData parse(byte[] bytes)
    {
        if (bytes == null || bytes.length < 3)
            return null;

        int header = byteToInt(bytes[0]);
        int positionIndex = (header >> 4) - 1;
        int typeIndex = header % 16;
        TirePosition[] positions = TirePosition.values();
        TireInfoType[] types = TireInfoType.values();
        if (positionIndex < 0 || positionIndex >= positions.length || typeIndex >= types.length)
            return null;

        XFJData data = new XFJData();
        data.position = positions[positionIndex];
        data.type = types[typeIndex];

        switch (data.type)
        {
        // Pressure frames set temperature from byte 2 and fall through to read pressure as well,
        // e.g. {0x10, 200, 75} gives FrontLeft, pressure 200 * 1.37 / 100 = 2.74 and temperature
        // 75 - 50 = 25.
        case Pressure:
            data.temperature = byteToInt(bytes[2]) - 50;
        case Leaking:
            data.pressure = byteToInt(bytes[1]) * 1.37 / 100;
            break;
        case Voltage:
            // Larger raw values give lower voltage, e.g. 100 gives 4.0 - 1.08 = 2.92; the range
            // runs from 4.0 at 0 down to about 1.25 at 255.
            data.voltage = 4.0F - byteToInt(bytes[1]) * 0.0108F;
            break;
        }
        return data;
    }

    /**
     * Starts from a copy of the stored reading and overwrites only the fields the new frame type
     * carries. A Voltage frame therefore keeps the earlier pressure and temperature. Position
     * comes from this object, because Set only merges readings that share a position key.
     */
    private XFJData merge(XFJData data)
    {
        XFJData result = new XFJData(this);

        switch (data.type)
        {
        case Pressure:
            result.temperature = data.temperature;
            // flow down
        case Leaking:
            result.pressure = data.pressure;
            break;
        case Voltage:
            result.voltage = data.voltage;
            break;
        }
        // type always ends up as the newest frame's type, even though the other values may come
        // from older frames.
        result.type = data.type;

        return result;
    }

    @Override
    public String toString()
    {
        return position.name() + " - " + type.name() + ", pressure:" + pressure + ", voltage:" + voltage + ", temp:"
                + temperature;
    }

    /**
     * Compares all five fields; Double.compare and Float.compare count NaN as equal to itself.
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof XFJData))
        {
            return false;
        }

        XFJData another = (XFJData) object;
        if (Double.compare(another.pressure, pressure) != 0)
        {
            return false;
        }
        if (Float.compare(another.temperature, temperature) != 0)
        {
            return false;
        }
        if (Float.compare(another.voltage, voltage) != 0)
        {
            return false;
        }
        if (position != another.position)
        {
            return false;
        }
        if (type != another.type)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int result = position != null ? position.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        long temp = Double.doubleToLongBits(pressure);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (voltage != +0.0f ? Float.floatToIntBits(voltage) : 0);
        result = 31 * result + (temperature != +0.0f ? Float.floatToIntBits(temperature) : 0);
        return result;
    }

    public enum TirePosition
    {
        FrontLeft,
        FrontRight,
        RearLeft,
        RearRight
    }

    public enum TireInfoType
    {
        Pressure,
        Voltage,
        Leaking
    }

    /**
     * Singleton that feeds random readings into the model while started. All posting runs on the
     * main looper's handler, so generate never runs on two threads at once.
     */
    public static class Generator
    {
        private static final long INTERVAL = 3000;

        private static Generator instance = new Generator();

        private boolean isGenerating = false;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                generate();

                if (isGenerating)
                {
                    // Each run re-posts itself every 3000 ms on the main thread.
                    handler.postDelayed(this, INTERVAL);
                }
            }
        };
        private Context context;

        public static Generator getInstance()
        {
            return instance;
        }

        /**
         * Chooses Pressure, Voltage or Leaking with low nibble 0, 1 or 2 and a high nibble of
         * 1..4, so parse always accepts the frame. Byte 2 is fixed for the last two types, and
         * parse does not read it for them.
         */
        private static byte[] random()
        {
            byte[] result = new byte[3];

            int type = (int) (Math.random() * 1000) % 3;

            if (type == 0)
            {
                result[0] = (byte) (((int) (Math.random() * 1000) % 4 + 1) << 4);
                result[1] = (byte) ((int) (Math.random() * 1000) % 256);
                result[2] = (byte) ((int) (Math.random() * 1000) % 256);
            }
            else
                if (type == 1)
                {
                    result[0] = (byte) (((int) (Math.random() * 1000) % 4 + 1) << 4 | 0x01);
                    result[1] = (byte) ((int) (Math.random() * 1000) % 256);
                    result[2] = (byte) 0x55;
                }
                else
                {
                    result[0] = (byte) (((int) (Math.random() * 1000) % 4 + 1) << 4 | 0x02);
                    result[1] = (byte) ((int) (Math.random() * 1000) % 256);
                    result[2] = (byte) 0x55;
                }
            return result;
        }

        /**
         * Stores the context used by generate and runs the first cycle at once on the caller's
         * thread.
         */
        public void start(Context context)
        {
            isGenerating = true;
            this.context = context;
            // A run still pending from an earlier start is dropped, so only one loop posts.
            handler.removeCallbacks(runnable);
            runnable.run();
        }

        /**
         * Only clears the flag: a run already posted still runs once more, generates one last
         * frame and then stops re-posting itself.
         */
        public void stop()
        {
            isGenerating = false;
        }

        /**
         * Follows the live data path: parse, merge into the model's current set, then post a
         * DataUpdate holding both the single reading and the merged set.
         */
        private void generate()
        {
            XFJData data = XFJData.parse(random());
            XFJData.Set dataSet = Model.getInstance().mergeWithCurrentDataSet(context, data);
            XFJBus.getInstance().post(new XFJBus.DataUpdate(data, dataSet));
        }
    }

    public static class Set implements Serializable
    {
        static final long serialVersionUID = 5722856840470174361L;

        /**
         * Map: int -> XFJData
         */
        private Map<Integer, XFJData> dataSet = new HashMap<Integer, XFJData>(4);

        /**
         * The first reading for a tire is stored as passed in. Later readings are combined with
         * the stored one through the private merge, which returns a new object that replaces the
         * entry.
         */
        public void merge(XFJData data)
        {
            int key = data.position.ordinal();
            XFJData current = dataSet.get(key);
            if (current != null)
            {
                data = current.merge(data);
            }
            dataSet.put(key, data);
        }

        /**
         * Returns a copy, so changing it does not alter the stored entry; null means no reading
         * has arrived for that key.
         */
        public XFJData getData(int key)
        {
            XFJData data = dataSet.get(key);
            if (data == null)
            {
                return null;
            }
            else
            {
                return new XFJData(data);
            }
        }

        /**
         * Returns the map's live key view, which changes as later merges add tires.
         */
        public java.util.Set<Integer> getAllKeys()
        {
            return dataSet.keySet();
        }

        public Collection<XFJData> getAllValues()
        {
            return dataSet.values();
        }

        /**
         * Always the number of tire positions (4), not the number of tires that have readings.
         */
        public int count()
        {
            return TirePosition.values().length;
        }
    }
}
