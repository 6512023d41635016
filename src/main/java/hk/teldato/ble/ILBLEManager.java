/*
 * Abstract base for a single process-wide BLE manager. prepareManager stores the context in static
 * fields and, on first use, creates the platform (API 18+) or Samsung-stack subclass; later calls
 * return that same instance. Scan results enter through onScanned, which either re-adds devices
 * waiting in the scan pool or, when reporting is on and the optional name filter matches, records
 * the device in the shared map and sends ACTION_DEVICE_SCANNED through the local broadcast
 * manager. Many scan, connection and GATT methods here are no-op defaults returning false or null,
 * for subclasses to override. close() or cleanup() must run before prepareManager can be called
 * again.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class ILBLEManager {

    /**
     * Intent actions sent on the local broadcast manager; getBroadcastIntentFilter registers all
     * seven.
     */
    public static final String ACTION_DEVICE_SCANNED = "device scanned";
    public static final String ACTION_CONNECTION_STATE_CHANGED = "connection state change";
    public static final String ACTION_SERVICE_DISCOVERED = "service discovered";
    public static final String ACTION_CHARACTERISTIC_READ = "char read";
    public static final String ACTION_CHARACTERISTIC_WRITE = "char write";
    public static final String ACTION_CHARACTERISTIC_CHANGE = "char change";
    public static final String ACTION_READ_RSSI = "read rssi";

    /**
     * Extra keys paired with the actions above; ILBLEService reads them back by these same keys.
     */
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_CONNECTION_STATE = "connection state";
    public static final String EXTRA_ADVERTISEMENT = "advertisement";
    public static final String EXTRA_CHARACTERISTIC = "char";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_RSSI = "rssi";
    public static final String EXTRA_DEVICE = "device";

    /**
     * this key will be used to get the added device name list
     */
    public static final String DEVICE_NAME_FILTER_KEY = "device key";
    /**
     * Only DEVICE_NAME_FILTER_KEY is read by matchScanResultToFilter here.
     */
    public static final String SERVICE_FILTER_KEY = "service key";
    public static final String UUID_FILTER_KEY = "uuid key";

    /**
     * BLUETOOTH_NOT_SUPPORTED is the message of the exception prepareManager throws, which
     * ILBLEService forwards as the error reason.
     */
    public static final String BLUETOOTH_NOT_ENABLED = "not enabled";
    public static final String BLUETOOTH_NOT_SUPPORTED = "not supported";

    /**
     * Static state shared by whichever subclass instance exists; a non-null mContext marks the
     * manager as prepared.
     */
    static Context mContext = null;
    static BluetoothAdapter mBluetoothAdapter = null;
    protected static BluetoothManager mBluetoothManager = null;
    static boolean mHasConnectionTimeout = false;
    static boolean mIsScanning = false;

    /**
     * Keyed by device address. It is static, and neither cleanup() nor close() clears it, so
     * entries outlive a replaced instance.
     */
    protected static Map<String, ILBLEDevice> mScannedDevices = new HashMap<>();

    /**
     * Models listed here count as BLE-capable in isLeSupported and get the Samsung-stack manager
     * when the platform check in prepareManager fails.
     */
    private static final String[] availableModels = new String[]{
            "GT-I9500",
            "SHV-E300K",
            "SHV-E300L",
            "SHV-E300S",
            "GT-I9505",
            "GT-I9505G",
            "SGH-I337",
            "SGH-M919",
            "SCH-I545",
            "SPH-L720",
            "SCH-R970",
            "GT-I9508",
            "SCH-I959",
            "GT-I9502",
            "SGH-N045",
            "SC-04E",
            "GT-I9506",
            "SGH-I537",
            "GT-I9295",
            "SHV-E330K",
            "SHV-E330L",
            "SHV-E330S",
            "SCH-I545L"
    };

    /**
     * Standard Client Characteristic Configuration descriptor UUID (0x2902 on the Bluetooth base
     * UUID).
     */
    protected static final String UUID_NOTIFICATION_VALUE = "00002902-0000-1000-8000-00805f9b34fb";

    private static final String TAG = "ILBLEManager";

    //Local Broadcast Manager for communicating with BLEService
    protected static LocalBroadcastManager manager;

    /**
     * Created once by prepareManager and reused until cleanup() sets it back to null.
     */
    static ILBLEManager instance = null;

    /**
     * Replaced on every prepareManager call; addDevice uses it to build each newly seen device.
     */
    protected ILBLEDeviceCreator deviceCreator;

    /**
     * Addresses waiting to be seen again. onScanned removes an address on sight, so each entry
     * triggers the reconnect path only once.
     */
    protected Set<String> scanPool = new HashSet<>();

    /**
     * Decides whether devices outside the scan pool are broadcast; startScanRunnable passes it on
     * to startScan(boolean).
     */
    protected boolean mShouldReportToCallback = false;

    protected Bundle mScanFilter = null;

    /**
     * True exactly when startFilteredScan got a non-null bundle.
     */
    protected boolean shouldFilterScan = false;

    /**
     * Tied to the looper of the thread that constructs the manager.
     */
    protected Handler mHandler = new Handler(Looper.myLooper());

    /**
     * Reads mShouldReportToCallback when it runs, not when it is posted, so a delayed restart uses
     * the flag current at that time.
     */
    public Runnable startScanRunnable = new Runnable() {

        @Override
        public void run() {
            startScan(mShouldReportToCallback);
        }
    };

    ILBLEManager() {
    }

    /**
     * Determines if Bluetooth Low Energy is supported on this system
     */
    public static boolean isLeSupported(Context context) {

        // The model list is checked first, so listed models report support even when the package
        // manager lacks the BLE feature.
        if (Arrays.asList(availableModels).contains(Build.MODEL)) { //known Samsung BLE models
            return true;
        } else {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
    }

    public static boolean isBtEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as not enabled.
        if (adapter == null) {
            return false;
        } else {
            return adapter.isEnabled();
        }
    }

    /**
     * Use this method to get the Manager; the platform-specific instance is created on the first call
     *
     * @param context The Context
     * @param creator used to create the devices found while scanning
     * @return the BLEManager
     */
    public static ILBLEManager prepareManager(Context context, ILBLEDeviceCreator creator) {

        // A second call without close() or cleanup() in between throws here, before any state
        // changes.
        if (mContext != null) {
            throw new RuntimeException("must call close() if getManager(context, callback) is not called the first time in your app");
        }

        mContext = context;

        manager = LocalBroadcastManager.getInstance(context);

        // The subclass is chosen only when no instance exists; after close() the existing instance
        // is reused whatever the current platform state.
        if (ILBLEManager.instance == null) {
            String model = Build.MODEL;

            // The platform stack from API 18 is preferred. The Samsung stack is used only when
            // that is unavailable and the model is in the list; with neither there is no manager.
            if (Build.VERSION.SDK_INT >= 18 && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

                instance = new ILAndroidBLEManager();

            } else if (Arrays.asList(availableModels).contains(model)) {
                //Samsung Bluetooth stack is used
                instance = new ILSamsungBLEManager();
            } else {
                throw new RuntimeException(BLUETOOTH_NOT_SUPPORTED);
            }
        }

        // Set even when the instance is reused, so the latest caller's creator wins.
        instance.deviceCreator = creator;
        return instance;
    }


    /**
     * Passing null turns filtering off; the scan itself goes through startScan(), which only a
     * subclass implements.
     */
    public void startFilteredScan(Bundle b) {

        mScanFilter = b;
        shouldFilterScan = mScanFilter != null;

        this.startScan();
    }

    /**
     * Accepts a device only if it has a name that equals, ignoring case, some entry in the
     * DEVICE_NAME_FILTER_KEY list; scanResult is not consulted. Example: filter ["Tag"] accepts
     * "TAG" but rejects "Tag2" and unnamed devices; a bundle without that key rejects every
     * device.
     */
    protected boolean matchScanResultToFilter(BluetoothDevice device, byte[] scanResult) {

        boolean shouldAdd = false;

        if (device.getName() == null) return shouldAdd;

        ArrayList<String> nameArray = mScanFilter.getStringArrayList(DEVICE_NAME_FILTER_KEY);

        if (nameArray == null) return shouldAdd;

        for (String name : nameArray) {
            if (name != null && device.getName().equalsIgnoreCase(name)) {
                shouldAdd = true;
                break;
            }
        }

        return shouldAdd;
    }

    /**
     * Returns true only for a new address; a known address keeps its existing ILBLEDevice and the
     * creator is not called.
     */
    protected boolean addDevice(String ad, BluetoothDevice device) {

        boolean shouldReturn = false;

        if (!mScannedDevices.containsKey(ad)) {

            ILBLEDevice newDevice = deviceCreator.makeDevice(device);

            mScannedDevices.put(ad, newDevice);
            shouldReturn = true;
        }

        return shouldReturn;
    }

    public ILBLEDevice getILBLEDevice(String ad) {
        return null;
    }

    public ArrayList<ILBLEDevice> getILBLEDevices() {
        return null;
    }

    /**
     * True when an entry for the address existed and was removed.
     */
    public boolean removeDevice(String ad) {
        ILBLEDevice dev = mScannedDevices.remove(ad);
        return dev != null;
    }

    public boolean isScanning() {

        return false;
    }

    protected void startScan(boolean flag) {

    }

    public void startScan() {

    }

    public void restartScan() {

    }

    public void stopScan() {

    }

    public void realStopScan() {

    }

    public void clearScanpool() {
        scanPool.clear();
    }

    public void cleanUp() {

    }

    /**
     * Unlike close(), this also drops the instance, so the next prepareManager builds a fresh
     * subclass.
     */
    public static void cleanup() {
        mContext = null;
        instance = null;
    }

    /**
     * Cleanup the context so the manager can be reset and the next call of prepareManager can be executed
     */
    public static void close() {
        // Clears only the context, so the next prepareManager passes its guard and returns the
        // existing instance.
        mContext = null;
    }

    public void enableBluetooth() {

    }

    public boolean isDeviceConnected(String ad) {
        return false;
    }

    public abstract int getConnectionLimit();

    public void setTryConnectTimeout(boolean on) {
        // Static, so the setting is shared by any instance.
        mHasConnectionTimeout = on;
    }

    public boolean startNewConnection(String ad) {
        return false;
    }

    public void disconnectAllDevices() {
    }

    public boolean smartConnectDevice(String ad) {

        return false;
    }

    public boolean disconnectDevice(String ad) {

        return false;
    }

    public boolean closeConnection(String ad) {
        return false;
    }

    public boolean cancelConnection(String ad) {
        return false;
    }

    public void restartBluetooth() {
    }

    public void reconnect(String ad) {

    }

    public boolean readRemoteRssi(String ad) {

        return false;
    }

    public void beginReliableWrite() {

    }

    public void executeReliableWrite() {

    }

    public boolean connectDevice(String ad) {

        return false;
    }

    public boolean discoverService(String ad) {

        return false;
    }

    public boolean writeCharacteristic(String ad, String serviceUuid, String uuid, byte[] value) {

        return false;
    }

    public boolean readCharacteristic(String ad, String serviceUuid, String uuid) {

        return false;
    }

    public boolean notifyCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {

        return false;
    }

    public boolean indicateCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {

        return false;
    }

    public void secureStartScan() {

    }

    public static IntentFilter getBroadcastIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(ACTION_DEVICE_SCANNED);
        intentFilter.addAction(ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_SERVICE_DISCOVERED);
        intentFilter.addAction(ACTION_CHARACTERISTIC_READ);
        intentFilter.addAction(ACTION_CHARACTERISTIC_WRITE);
        intentFilter.addAction(ACTION_CHARACTERISTIC_CHANGE);
        intentFilter.addAction(ACTION_READ_RSSI);

        return intentFilter;
    }

    /**
     * Called for each advertisement received during a scan. Pool devices are re-added and may be
     * reconnected without any broadcast; other devices are broadcast only when reporting is on and
     * the filter, if set, matches.
     */
    public void onScanned(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        final String ad = device.getAddress();

        Log.d(TAG, "BluetoothAdapter.LeScanCallback - name: " + device.getName() + " addr: " + device.getAddress());

        // This path ignores both the filter and the reporting flag.
        if (scanPool.contains(device.getAddress())) {
            Log.d(TAG, "inside scanpool");
            scanPool.remove(device.getAddress());
            addDevice(device.getAddress(), device);

            // Requires a subclass getILBLEDevice that returns the device just added; the base
            // version returns null and would fail on the next line.
            ILBLEDevice dev = getILBLEDevice(ad);

            if (dev.shouldAutoReconnect()) {
                smartConnectDevice(device.getAddress());
            }

        } else {

            Log.d(TAG, "outside scanpool");
            if (mShouldReportToCallback) {

                // Apply the filter if necessary

                if (!shouldFilterScan || matchScanResultToFilter(device, scanRecord)) {

                    // The addDevice result is ignored, so a device already in the map is broadcast
                    // again on every matching advertisement.
                    addDevice(device.getAddress(), device);

                    Intent i = new Intent(ACTION_DEVICE_SCANNED);
                    i.putExtra(EXTRA_ADDRESS, device.getAddress());
                    i.putExtra(EXTRA_RSSI, rssi);
                    i.putExtra(EXTRA_ADVERTISEMENT, scanRecord);
                    manager.sendBroadcast(i);
                }

            } else {
                Log.i(TAG, "ignored because shouldReportToCallback is false");
            }
        }
    }

    /**
     * Supplied to prepareManager; addDevice calls it once per new address.
     */
    public interface ILBLEDeviceCreator {
        ILBLEDevice makeDevice(BluetoothDevice device);
    }

}
