/*
 * Base Android service that owns the BLE manager, turns its local broadcasts into overridable
 * callback methods and follows the adapter's on and off state. onCreate starts a handler thread,
 * prepares the manager (reporting a failure as ACTION_BLUETOOTH_ERROR), and registers for the
 * manager's local broadcasts and for system adapter state changes; onDestroy undoes these steps.
 * The service is also the device creator, so each newly scanned device is built by makeDevice.
 * Command methods forward to mBLEManager without null checks, so they need a successful prepare
 * first.
 */
package hk.teldato.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public abstract class ILBLEService extends Service implements ILBLEManager.ILBLEDeviceCreator {

    /**
     * Null when preparing failed; the next STATE_ON broadcast retries.
     */
    protected ILBLEManager mBLEManager = null;

    /**
     * Sent with EXTRA_REASON set to the exception message, for example
     * ILBLEManager.BLUETOOTH_NOT_SUPPORTED.
     */
    public static final String ACTION_BLUETOOTH_ERROR = "Bluetooth error";
    public static final String EXTRA_REASON = "error reason";

    private static final String TAG = "ILBLEService";

    protected ILBLEServiceBinder mBinder = new ILBLEServiceBinder(this);

    protected LocalBroadcastManager broadcastManager;

    /**
     * Runs on mServiceThread and exists only after onCreate.
     */
    protected Handler mServiceHandler = null;

    /**
     * Number of currently bound clients: onBind adds one and onUnbind subtracts one.
     */
    protected int mBindingIntent = 0;

    private HandlerThread mServiceThread = null;

    /**
     * Follows system adapter state. Trace: STATE_OFF calls close(), which clears the static
     * context; a later STATE_ON then passes prepareManager's guard, gets the same instance back
     * and reports true to the subclass.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_OFF");
                        if (mBLEManager != null) {
                            // close() rather than cleanup() keeps the instance, so the STATE_ON
                            // prepare returns the same manager object.
                            ILBLEManager.close();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                        if (mBLEManager != null) {
                            onBluetoothStateChange(false);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_ON");
                        try {
                            // If the context was never cleared (no STATE_OFF first),
                            // prepareManager throws; the catch resets the statics, and the
                            // subclass is then not told that Bluetooth is on.
                            mBLEManager = ILBLEManager.prepareManager(ILBLEService.this, ILBLEService.this);
                            ILBLEService.this.onBluetoothStateChange(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            reportPrepareFailure(ex);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                        break;

                }
            }
        }
    };


    /**
     * Clients bind and call getService to reach the service and cast it to the concrete subclass.
     */
    public static class ILBLEServiceBinder extends Binder {
        private Service service;

        public ILBLEServiceBinder(Service service) {
            this.service = service;
        }

        public Service getService() {
            return this.service;
        }
    }

    protected abstract void onBluetoothStateChange(boolean isOn);


    /**
     * Default creator; override to return a subclass of ILBLEDevice.
     */
    public ILBLEDevice makeDevice(BluetoothDevice device) {
        return new ILBLEDevice(device);
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBindingIntent++;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBindingIntent--;
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    public void startScan() {
        mBLEManager.startScan();
    }

    public boolean connectDevice(String ad) {
        return mBLEManager.smartConnectDevice(ad);
    }

    /**
     * The auto-reconnect flag is set only when the connect call returns true, and it needs
     * getILBLEDevice to return the device. onScanned reads this flag for addresses in the scan
     * pool.
     */
    public boolean connectDevice(String ad, boolean shouldAutoReconnect) {
        boolean connected = connectDevice(ad);
        if (connected) {
            mBLEManager.getILBLEDevice(ad).setShouldAutoReconnect(shouldAutoReconnect);
        }
        return connected;
    }

    /**
     * Uses closeConnection, not the manager's disconnectDevice.
     */
    public void disconnectDevice(String ad) {
        mBLEManager.closeConnection(ad);
    }

    public void stopScan() {
        mBLEManager.stopScan();
    }

    protected void onDeviceScanned(String ad, int rssi, byte[] scanRecord) {
    }

    protected void onConnectionStateChange(String ad, int newState, int error) {
    }

    protected void onServiceDiscovered(String ad, int error) {
    }

    protected void onCharacteristicRead(String ad, ILBLEDeviceCharacteristic ilbleCharacteristic, int status) {
    }

    protected void onCharacteristicWrite(String ad, ILBLEDeviceCharacteristic ilbleCharacteristic, int status) {
    }

    protected void onCharacteristicChange(String ad, ILBLEDeviceCharacteristic ilbleCharacteristic) {
    }

    protected void onReadRssi(String ad, int rssi, int error) {
    }


    /**
     * Dispatches each manager broadcast to the matching on... hook. Integer extras default to -1,
     * so -1 in a hook means the extra was absent.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            //shared
            String address = intent.getStringExtra(ILBLEManager.EXTRA_ADDRESS);

            if (action.equals(ILBLEManager.ACTION_DEVICE_SCANNED)) {
                int rssi = intent.getIntExtra(ILBLEManager.EXTRA_RSSI, -1);
                byte[] advertisement = intent.getByteArrayExtra(ILBLEManager.EXTRA_ADVERTISEMENT);

                onDeviceScanned(address, rssi, advertisement);

            } else if (action.equals(ILBLEManager.ACTION_CONNECTION_STATE_CHANGED)) {

                int newState = intent.getIntExtra(ILBLEManager.EXTRA_CONNECTION_STATE, -1);

                int error = intent.getIntExtra(ILBLEManager.EXTRA_STATUS, -1);

                onConnectionStateChange(address, newState, error);

            } else if (action.equals(ILBLEManager.ACTION_SERVICE_DISCOVERED)) {

                int status = intent.getIntExtra(ILBLEManager.EXTRA_STATUS, -1);

                onServiceDiscovered(address, status);

            } else if (action.equals(ILBLEManager.ACTION_CHARACTERISTIC_READ)) {
                int status = intent.getIntExtra(ILBLEManager.EXTRA_STATUS, -1);

                ILBLEDeviceCharacteristic characteristic = intent.getParcelableExtra(ILBLEManager.EXTRA_CHARACTERISTIC);

                onCharacteristicRead(address, characteristic, status);
            } else if (action.equals(ILBLEManager.ACTION_CHARACTERISTIC_WRITE)) {
                int status = intent.getIntExtra(ILBLEManager.EXTRA_STATUS, -1);

                ILBLEDeviceCharacteristic characteristic = intent.getParcelableExtra(ILBLEManager.EXTRA_CHARACTERISTIC);

                onCharacteristicWrite(address, characteristic, status);
            } else if (action.equals(ILBLEManager.ACTION_CHARACTERISTIC_CHANGE)) {

                ILBLEDeviceCharacteristic characteristic = intent.getParcelableExtra(ILBLEManager.EXTRA_CHARACTERISTIC);

                onCharacteristicChange(address, characteristic);

            } else if (action.equals(ILBLEManager.ACTION_READ_RSSI)) {
                int rssi = intent.getIntExtra(ILBLEManager.EXTRA_RSSI, -1);
                int status = intent.getIntExtra(ILBLEManager.EXTRA_STATUS, -1);

                onReadRssi(address, rssi, status);
            }

        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // The thread must be started before getLooper, which otherwise returns null and leaves the
        // Handler with no looper.
        mServiceThread = new HandlerThread("ILBLEService");
        mServiceThread.start();

        // Assigned before preparing because reportPrepareFailure sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        mServiceHandler = new Handler(mServiceThread.getLooper());

        // A failure does not stop the service: mBLEManager stays null and the receivers below are
        // still registered so that a later STATE_ON can retry.
        try {
            mBLEManager = ILBLEManager.prepareManager(this, this);
        } catch (Exception e) {
            e.printStackTrace();

            Log.d(TAG, "No BLE mode");

            reportPrepareFailure(e);
        }

        broadcastManager.registerReceiver(broadcastReceiver, ILBLEManager.getBroadcastIntentFilter());

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);

    }


    /**
     * Resets the manager statics so a later prepareManager can run, and tells listeners why
     * preparing failed.
     */
    private void reportPrepareFailure(Exception e) {
        // Clears both the context and the instance so the next prepareManager starts fresh.
        ILBLEManager.cleanup();

        Intent i = new Intent(ACTION_BLUETOOTH_ERROR);
        i.putExtra(EXTRA_REASON, e.getMessage());
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers are removed first, so no state or manager events arrive while the manager is
        // being torn down.
        unregisterReceiver(mReceiver);
        broadcastManager.unregisterReceiver(broadcastReceiver);
        mServiceThread.quit();
        if (mBLEManager != null) {
            // Instance teardown first, then the statics are reset so a new service can prepare
            // again.
            mBLEManager.cleanUp();
            ILBLEManager.cleanup();

            Log.d(TAG, "close BLEmanager");

            ILBLEManager.close();
        }
    }

    /**
     * These forwarders drop the manager's boolean result, so callers cannot tell whether the
     * request was issued.
     */
    protected void writeCharacteristic(String ad, String serviceUuid, String uuid, byte[] value) {
        mBLEManager.writeCharacteristic(ad, serviceUuid, uuid, value);
    }

    protected void readCharacteristic(String ad, String serviceUuid, String uuid) {
        mBLEManager.readCharacteristic(ad, serviceUuid, uuid);
    }

    protected void notifyCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {
        mBLEManager.notifyCharacteristic(ad, serviceUuid, uuid, on);
    }

    protected void indicateCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {
        mBLEManager.indicateCharacteristic(ad, serviceUuid, uuid, on);
    }

}
