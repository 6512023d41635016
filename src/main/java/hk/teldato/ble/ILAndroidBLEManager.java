/*
 * Runs Bluetooth LE central work on Android: it scans, connects up to MAX_DEVICE_NUM devices by
 * address, and turns GATT reads, writes, notification setup and RSSI reads into broadcast Intents.
 * Connect, read, write and notification requests are submitted to the default ILBLETaskQueue, and
 * each holds the queue until its GATT callback or a failure path calls unlock, so later tasks wait
 * for the current operation to answer. Radio scans are started by realStartScan, which a watchdog
 * runnable calls every second; startScan and secureStartScan only set mShouldReportToCallback. The
 * static mGattMap holds one BluetoothGatt per address, is shared by caller threads and GATT
 * callbacks, and its size gates both scanning and new connections.
 */
package hk.teldato.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * API level 18 is the level that added the LE scan and connectGatt calls used here.
 */
@TargetApi(18)
public class ILAndroidBLEManager extends ILBLEManager {

    /**
     * Cap on entries in mGattMap. Once it is reached, realStartScan stops starting scans, queued
     * connects are skipped, and smartConnectDevice parks new addresses in scanPool.
     */
    public static final int MAX_DEVICE_NUM = 4;

    private static final String TAG = "ILAndroidBLEManager";

    /**
     * Lock for scan start and stop, so the check of mIsScanning and the startLeScan call in
     * realStartScan cannot interleave with realStopScan.
     */
    private Object syncObject = new Object();

    /**
     * One GATT handle per device address, added when a queued connect task runs and removed on
     * disconnect or timeout. An entry can exist before the link is up, so its size counts
     * connecting devices as well as connected ones.
     */
    private static Map<String, BluetoothGatt> mGattMap = null;
    /**
     * Pending connection timeout per address. It is touched from the handler and from GATT
     * callbacks, hence the synchronized wrapper.
     */
    private static Map<String, TimeoutRunnable> mTimeoutMap = Collections.synchronizedMap(new HashMap<String, TimeoutRunnable>());

    /**
     * Package-private constructor. It needs mContext to be set already, and it fails fast with a
     * RuntimeException when there is no Bluetooth manager or adapter, or when the adapter is
     * switched off.
     */
    ILAndroidBLEManager() {

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                throw new RuntimeException(BLUETOOTH_NOT_SUPPORTED);
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            throw new RuntimeException(BLUETOOTH_NOT_SUPPORTED);
        } else if (!mBluetoothAdapter.isEnabled()) {
            throw new RuntimeException(BLUETOOTH_NOT_ENABLED);
        }

        // The watchdog's first tick comes 1000 ms later, so the maps assigned below are in place
        // before it can call realStartScan.
        startWatchingScan();

        // Both maps are reassigned on every construction. mGattMap is static, so creating a second
        // manager discards the GATT handles tracked by the first. GATT callbacks change it on
        // their own thread, so it is synchronized.
        mGattMap = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
        mScannedDevices = new HashMap<>();

    }// ILAndroidBLEManager

    @Override
    public int getConnectionLimit() {
        // Always 4, the same cap used throughout this class.
        return ILAndroidBLEManager.MAX_DEVICE_NUM;
    }
    @Override
    public ILBLEDevice getILBLEDevice(String ad) {
        // Returns null for an address that is not in mScannedDevices. That map is replaced with an
        // empty one on each construction.
        return mScannedDevices.get(ad);
    }

    @Override
    public void cleanUp() {
        // Disconnects are only posted to mHandler, so they run after this method has returned; the
        // watchdog, by contrast, is stopped at once.
        disconnectAllDevices();
        stopWatchingScan();
    }

    @Override
    public void disconnectAllDevices() {

        Log.d(TAG, "disconnectAllDevices");
        // Removals are posted to mHandler rather than done inline, so mGattMap is not modified
        // while this loop iterates its key set; the lock keeps GATT callbacks out meanwhile.
        synchronized (mGattMap) {
            for (final String ad : mGattMap.keySet()) {

                // A connected device gets a real disconnect after 50 ms. Its
                // onConnectionStateChange then closes the GATT and removes the entry. An entry
                // that never connected has no such callback to come, so it is removed here
                // directly.
                if (isDeviceConnected(ad)) {
                    // disconnect first
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            disconnectDevice(ad);
                        }

                    }, 50);

                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            Log.d(TAG, "robin temp : this is probably wrong");
                            cancelConnection(ad);
                            mGattMap.remove(ad);
                        }
                    });
                }
            } // for
        }
    } // disconnectAllDevices

    @Override
    public boolean isScanning() {
        // This reports the flag kept by realStartScan and realStopScan, not the adapter's own
        // state.
        return mIsScanning;
    }
    @Override
    public void restartScan() {
        Log.d(TAG, "restartScan");
        // Stops at once, waits 780 ms, and then goes through secureStartScan. That method stops
        // again and sets the report flag after another 1000 ms, so the watchdog restarts the scan
        // roughly two seconds later.
        realStopScan();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                secureStartScan();
            }

        }, 780L);
    }

    @Override
    protected void startScan(boolean shouldReportToCallback) {
        // Only records whether scan results should be reported. The radio scan itself is started
        // later by realStartScan from the watchdog.
        this.mShouldReportToCallback = shouldReportToCallback;
    }

    @Override
    public void startScan() {
        startScan(true);
    }

    public void realStartScan() {

        // There is no reason to scan when results are not wanted and no address waits in scanPool
        // for reconnection.
        if (!mShouldReportToCallback && scanPool.size() == 0) {
            return;
        }

        // With 4 GATT handles already held, no more devices can be connected, so scanning is
        // pointless. Example: three connected and one connecting gives a size of 4, and no scan
        // starts.
        if (mGattMap.size() >= MAX_DEVICE_NUM) {
            return;
        }

        synchronized (syncObject) {

            if (!isScanning()) {

                // Stopping first clears any scan still registered with the same callback before a
                // new one is started.
                mBluetoothAdapter.stopLeScan(mLeCallback);
                mBluetoothAdapter.startLeScan(mLeCallback);

                // The watchdog reads this start time to end any scan that has run longer than 5000
                // ms.
                lastStartScan = SystemClock.uptimeMillis();
                Log.i(TAG, "startScanOnClicked: startLeScan after");
                mIsScanning = true;

            } else {
                Log.w(TAG, "already scanning");
            }

        } // synchronized

    }

    @Override
    public void realStopScan() {

        synchronized (syncObject) {

            // Drops any scheduled restart so that it cannot undo this stop.
            mHandler.removeCallbacks(startScanRunnable);

            Log.i(TAG, "realStopScan: stopLeScan before");
            mBluetoothAdapter.stopLeScan(mLeCallback);
            Log.i(TAG, "realStopScan: stopLeScan after");

            mIsScanning = false;
            // The watchdog waits more than 1000 ms after this time before it starts another scan.
            lastStopScan = SystemClock.uptimeMillis();

        }
    }
    @Override
    public void stopScan() {
        Log.d(TAG, "stopScan");

        // Scanning continues while scanPool still holds addresses to reconnect; it only stops here
        // when that pool is empty.
        this.mShouldReportToCallback = false;

        if (scanPool.size() == 0) {
            realStopScan();
        }
    }

    private void secureStartScan(final boolean shouldReportToCallback) {
        Log.i(TAG, "secureStartScan");
        // Stops now and sets the report flag 1000 ms later. The watchdog restarts the scan once
        // the pause since lastStopScan is over 1000 ms.
        realStopScan();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan(shouldReportToCallback);
            }
        }, 1000L);
    }

    private void rescan() {

        // Removing before posting keeps at most one pending startScanRunnable, and the 500 ms
        // delay restarts from this call.
        mHandler.removeCallbacks(startScanRunnable);

        mHandler.postDelayed(startScanRunnable, 500);

    }

    private void unlockAndRestartScan() {

        // Called when a GATT operation has finished or failed. It frees the queue for the next
        // task, then schedules a single scan restart 500 ms later.
        ILBLETaskQueue.getDefaultQueue().unlock();

        mHandler.removeCallbacks(startScanRunnable);
        mHandler.postDelayed(startScanRunnable, 500);
    }

    @Override
    public void secureStartScan() {
        secureStartScan(true);
    }

    public String getDeviceName(String ad) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        // Reads the name the platform holds for the address; no connection is needed.
        return device.getName();
    }

    @Override
    public boolean isDeviceConnected(String ad) {
        // Asks the BluetoothManager for the GATT link state instead of mGattMap, so an address
        // that is only connecting reports false here. getRemoteDevice rejects an address that is
        // not valid Bluetooth syntax.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Returns true once the connect task has been queued, not when the link is up. The result
     * arrives as an ACTION_CONNECTION_STATE_CHANGED broadcast.
     */
    @Override
    public boolean startNewConnection(final String ad) {

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        Log.d(TAG, "startNewConnection - ad: " + ad + " device: " + device);

        if(isDeviceConnected(ad) == true) {
            Log.w(TAG, "device already connected");
            return false;
        }

        // Push the task to task queue
        // And then the connection hav to wait
        // until the task is not locked
        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {

                // Checked again when the task runs, because connects queued earlier may have
                // filled the map meanwhile. No GATT callback will follow a skipped task, so it
                // unlocks the queue itself.
                if (mGattMap.size() >= MAX_DEVICE_NUM) {
                    Log.d(TAG, "skipped because too many devices in mGattMap");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                    return;
                }

                Log.i(TAG, "connectGatt: " + ad);

                if (mGattMap.containsKey(ad)) {
                    Log.w(TAG, "old gatt found");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                    return;
                } else {
                    // The scan is stopped before connectGatt. Passing false asks for a direct
                    // connect rather than an automatic background one.
                    realStopScan();
                    BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);
                    synchronized (mGattMap) {
                        mGattMap.put(ad, gatt); // add to the pool first
                    }

                    // The queue stays locked from here until a connection state or the 5000 ms
                    // timeout arrives. The timeout closes the GATT and aborts the job, so a device
                    // that never answers does not hold the queue.
                    if(mHasConnectionTimeout) {
                        TimeoutRunnable timeout = new TimeoutRunnable(gatt);
                        mTimeoutMap.put(ad, timeout);
                        mHandler.postDelayed(timeout, 5000L);
                    }
                }
            }
        });

        return true;
    }
    @Override
    public ArrayList<ILBLEDevice> getILBLEDevices() {

        // Returns a new list of the scanned devices; changing it leaves mScannedDevices unchanged.
        ArrayList<ILBLEDevice> devices = new ArrayList<>();
        for (Map.Entry<String, ILBLEDevice> entry : mScannedDevices.entrySet()) {
            devices.add(entry.getValue());
        }

        return devices;
    }
    @Override
    public void reconnect(String ad) {
        Log.i(TAG, "reconnect - add to scanPool: " + ad);
        // The address waits in scanPool, and secureStartScan keeps the current report setting, so
        // the scan restarts without turning on reporting the caller had switched off.
        scanPool.add(ad);
        secureStartScan(mShouldReportToCallback);
    }

    @Override
    public boolean smartConnectDevice(String ad) {

        boolean result = false;

        Log.i(TAG, "smartConnectDevice - ad :" + ad);
        // There are three cases. A new address with all 4 slots taken is parked in scanPool and
        // returns false. An address already in mGattMap returns false. Anything else is queued
        // through startNewConnection.
        if ((mGattMap.containsKey(ad) == false) && (mGattMap.size() >= MAX_DEVICE_NUM)) {
            Log.i(TAG, "too many devices, put to scanpool to connect later");
            scanPool.add(ad);
        } else if (mGattMap.containsKey(ad) == true) {
            Log.e(TAG, "Device already in mGattMap when smartConnectDevice() is called");
        } else {
            Log.d(TAG, "about to call startNewConnection: " + ad);
            result = startNewConnection(ad);
        }

        return result;
    }

    @Override
    public boolean closeConnection(String ad) {
        // Same as disconnectDevice.
        return disconnectDevice(ad);
    }

    @Override
    public boolean disconnectDevice(String ad) {

        boolean result = false;
        Log.i(TAG, "disconnectDevice - ad: " + ad);
        BluetoothGatt gatt = mGattMap.get(ad);
        // Auto-reconnect is switched off before disconnecting, so the disconnect branch of
        // onConnectionStateChange does not schedule a reconnect for a disconnect the caller asked
        // for.
        if (gatt != null && (isDeviceConnected(ad) == true)) {
            ILBLEDevice device = getILBLEDevice(ad);
            device.setShouldAutoReconnect(false);
            gatt.disconnect();
            result = true;
        } else {
            Log.w(TAG, "device is not connected");
        }

        return result;

    } // disconnectDevice

    /**
     * This is called from onConnectionStateChange while the connect task still holds the queue.
     * The lock is released in onServicesDiscovered, or here when the link has already dropped.
     */
    @Override
    public boolean discoverService(String ad) {

        Log.d(TAG, "discoverService - ad: " + ad);
        BluetoothGatt gatt = mGattMap.get(ad);
        if (gatt != null && (isDeviceConnected(ad) == true)) {

            Log.i(TAG, "about to call gatt.discoverServices() " + ad);
            if(isDeviceConnected(gatt.getDevice().getAddress())) {
                realStopScan();
                gatt.discoverServices();
            } else {
                ILBLETaskQueue.getDefaultQueue().unlock();
                Log.d(TAG, "device is no longer connected");
            }
            return true;
        } else {
            Log.w(TAG, "device is not connected");
        }
        return false;
    }

    @Override
    public boolean readRemoteRssi(String ad) {
        // This call is not queued; the value comes back as an ACTION_READ_RSSI broadcast.
        BluetoothGatt gatt = mGattMap.get(ad);
        if (gatt != null && (isDeviceConnected(ad) == true)) {
            gatt.readRemoteRssi();
            return true;
        } else {
            Log.w(TAG, "device is not connected");
        }
        return false;
    }



    public void startWatchingScan() {
        Log.d(TAG, "startWatchingScan");
        // The watchdog runnable reposts itself every 1000 ms until stopWatchingScan removes it.
        watchDogHandler.postDelayed(scanWatchDogRunnable, 1000);
    }

    public void stopWatchingScan() {
        Log.d(TAG, "stopWatchingScan");
        watchDogHandler.removeCallbacks(scanWatchDogRunnable);
    }

    @Override
    public void beginReliableWrite() {
        // This goes straight to every handle in mGattMap, connected or not, without the task
        // queue.
        for (BluetoothGatt gatt : mGattMap.values()) {
            gatt.beginReliableWrite();
        }
    }
    @Override
    public void executeReliableWrite() {
        for (BluetoothGatt gatt : mGattMap.values()) {
            gatt.executeReliableWrite();
        }
    }
    /**
     * The service is looked up before queuing, and a missing service returns false at once. The
     * characteristic is looked up when the task runs. A true result means queued; the write
     * outcome comes as an ACTION_CHARACTERISTIC_WRITE broadcast.
     */
    @Override
    public boolean writeCharacteristic(final String ad, final String serviceUuid, final String uuid,
                                       final byte[] value) {
        Log.i(TAG, "writeCharacteristic - ad: " + ad + " service Uuid: " + serviceUuid + " uuid: " + uuid);
        final BluetoothGatt gatt = mGattMap.get(ad);

        boolean result = false;
        if (gatt != null && (isDeviceConnected(ad) == true)) {

            final BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            if (service == null) {
                Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                return false;
            }

            // Push the task to task queue
            // And then the writing has to wait
            // until the task is not locked
            ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

                @Override
                public void run() {

                    Log.d(TAG, "about to call gatt.writeCharacteristic()");
                    // Each path that issues no GATT call must unlock, because only
                    // onCharacteristicWrite unlocks after a started write.
                    if (isDeviceConnected(ad)) {

                        BluetoothGattCharacteristic chara = service.getCharacteristic(UUID
                                .fromString(uuid));
                        if (chara != null) {
                            chara.setValue(value);

                            realStopScan();
                            gatt.writeCharacteristic(chara);
                            // Callback to onCharacteristicWrite
                            // triggered after writing is finished

                        } else {
                            Log.w(TAG, "chara is null");
                            ILBLETaskQueue.getDefaultQueue().unlock();
                        }
                    } else {
                        Log.d(TAG, "device is no longer connected");
                        ILBLETaskQueue.getDefaultQueue().unlock();
                    }
                } // run
            }); // ILBLETaskQueue.getDefaultQueue().submit

            result = true;
        } else {
            Log.w(TAG, "device is not connected");
        }

        return result;
    } // writeCharacteristic

    @Override
    public boolean readCharacteristic(final String ad, final String serviceUuid, final String uuid) {
        Log.i(TAG, "readCharacteristic - ad: " + ad + " service Uuid: " + serviceUuid + " uuid: " + uuid);
        final BluetoothGatt gatt = mGattMap.get(ad);
        if (gatt != null && (isDeviceConnected(ad) == true)) {

            // Push the task to task queue
            // And then the reading has to wait
            // until the task is not locked
            ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

                @Override
                public void run() {

                    Log.d(TAG, "about to call gatt.readCharacteristic()");
                    if (isDeviceConnected(ad)) {
                        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
                        if (service == null) {
                            Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                            ILBLETaskQueue.getDefaultQueue().unlock();
                            return;
                        }

                        realStopScan();
                        BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(uuid));
                        if (chara == null) {
                            Log.w(TAG, "chara is null");
                            ILBLETaskQueue.getDefaultQueue().unlock();
                            return;
                        }
                        gatt.readCharacteristic(chara);

                        // Callback to onCharacteristicRead
                        // triggered after reading is finished

                    } else {
                        Log.d(TAG, "device is no longer connected");
                        ILBLETaskQueue.getDefaultQueue().unlock();
                    }

                }
            });
        } else {
            Log.w(TAG, "device is not connected");
            return false;
        }

        return true;
    }

    @Override
    public boolean notifyCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {
        // Off writes the disable value for both notifications and indications; the platform has a
        // single constant for it.
        return notifyCharacteristic(ad, serviceUuid, uuid, (on == true ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE), on);
    }
    @Override
    public boolean indicateCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {
        return notifyCharacteristic(ad, serviceUuid, uuid, (on == true ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE), on);
    }

    /**
     * Always returns true, because the connection check runs only inside the queued task. Each
     * failure there calls unlockAndRestartScan, since no onDescriptorWrite will follow.
     */
    private boolean notifyCharacteristic(final String ad, final String serviceUuid, final String uuid, final byte[] value, final boolean on) {
        Log.d(TAG, "notifyCharacteristic - ad: " + ad + " service Uuid: " + serviceUuid + " uuid: " + uuid);
        final BluetoothGatt gatt = mGattMap.get(ad);

        // Push the task to task queue
        // And then the writing has to wait
        // until the task is not locked
        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {
                if (gatt != null && (isDeviceConnected(ad) == true)) {
                    BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
                    if (service == null) {
                        Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                        unlockAndRestartScan();
                        return;
                    }

                    BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(uuid));
                    if (chara == null) {
                        Log.w(TAG, "chara is null");
                        unlockAndRestartScan();
                        return;
                    }
                    // This only turns on local delivery to onCharacteristicChanged; the descriptor
                    // write below is what tells the device to send.
                    gatt.setCharacteristicNotification(chara, on);

                    Log.d(TAG, "about to call gatt.writeDescriptor()");
                    BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID
                            .fromString(UUID_NOTIFICATION_VALUE));
                    if (descriptor == null) {
                        Log.w(TAG, "descriptor is null");
                        unlockAndRestartScan();
                        return;
                    }
                    descriptor.setValue(value);

                    realStopScan();
                    // The queue stays locked until onDescriptorWrite calls unlockAndRestartScan.
                    gatt.writeDescriptor(descriptor);
                    // Callback to onDescriptorWrite
                    // triggered after writing is finished

                } else {
                    Log.w(TAG, "device is not connected");
                    unlockAndRestartScan();
                }
            }
        });

        return true;
    } // private boolean notifyCharacteristic

    /*
     ===========================================
     ||           Private Interfaces          ||
     ===========================================
     */

    private final BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results are handed straight on to onScanned.
            onScanned(device, rssi, scanRecord);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            final String ad = gatt.getDevice().getAddress();

            Log.i(TAG, "onConnectionStateChange - ad: " + ad
                + " newState: " + newState + " , status : " + status);

            // Every state change is broadcast first, before any cleanup or reconnect happens.
            Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGED);
            intent.putExtra(EXTRA_ADDRESS, ad);
            intent.putExtra(EXTRA_CONNECTION_STATE, newState);
            intent.putExtra(EXTRA_STATUS, status);
            manager.sendBroadcast(intent);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // On success, the pending timeout is cancelled and service discovery starts
                    // while the connect task still holds the queue.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        cancelTimeout(ad);
                        discoverService(ad);
                    } else {
                        // connection error
                        // if not connected then reconnect

                        if (isDeviceConnected(ad) == false) {
                            scanPool.add(ad);
                            unlockAndRestartScan();
                        }
                    }
                    break;

                default:
                    // every state other than connected is handled as a disconnection
                    cancelTimeout(ad);
                    // Drops any queued work for this address and closes the GATT. Removing it from
                    // mGattMap frees a slot and lets the watchdog scan again.
                    ILBLETaskQueue.getDefaultQueue().abortJob(ad);
                    gatt.close();
                    Log.d(TAG, "disconnected " + ad);

                    synchronized (mGattMap) {
                        mGattMap.remove(ad);
                    }
                    // The reconnect is posted to mHandler so that it runs there rather than inside
                    // the GATT callback. It is skipped when disconnectDevice turned auto-reconnect
                    // off.
                    if (getILBLEDevice(ad).shouldAutoReconnect() == true) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reconnect(ad);
                            }
                        }, 0);
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.i(TAG, "onServicesDiscovered - ad: " + gatt.getDevice().getAddress() + " status: " + status);
            // This releases the lock held since the connect task ran, and it does so even when
            // discovery failed.
            unlockAndRestartScan();

            Intent intent = new Intent(ACTION_SERVICE_DISCOVERED);
            intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
            intent.putExtra(EXTRA_STATUS, status);
            manager.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.i(TAG, "onCharacteristicRead - ad: " + gatt.getDevice().getAddress() + " status: " + status);
            unlockAndRestartScan();
            // A failed read is only logged; the broadcast still goes out, carrying the status so
            // receivers can tell.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "read failed");
            }

            Intent intent = new Intent(ACTION_CHARACTERISTIC_READ);
            intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_CHARACTERISTIC, new ILBLEDeviceCharacteristic(characteristic));
            manager.sendBroadcast(intent);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.i(TAG, "onCharacteristicWrite - ad: " + gatt.getDevice().getAddress() + " status: " + status);

            // The queue is freed whatever the status, so a failed write does not block later
            // tasks.
            unlockAndRestartScan();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "write failed");
            }

            Intent intent = new Intent(ACTION_CHARACTERISTIC_WRITE);
            intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_CHARACTERISTIC, new ILBLEDeviceCharacteristic(characteristic));
            manager.sendBroadcast(intent);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Notifications are not queued tasks, so nothing is unlocked here.
            Log.i(TAG, "onCharacteristicChanged - ad: " + gatt.getDevice().getAddress());

            Intent intent = new Intent(ACTION_CHARACTERISTIC_CHANGE);
            intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
            intent.putExtra(EXTRA_CHARACTERISTIC, new ILBLEDeviceCharacteristic(characteristic));
            manager.sendBroadcast(intent);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Nothing in this class queues descriptor reads, so there is no lock to release.
            Log.d(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite");
            // This ends a notifyCharacteristic task. Unlike reads and writes, it sends no
            // broadcast.
            unlockAndRestartScan();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            // Reliable writes bypass the queue, so there is nothing to unlock.
            Log.d(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "onReadRemoteRssi");
            Intent intent = new Intent(ACTION_READ_RSSI);
            intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_RSSI, rssi);
            manager.sendBroadcast(intent);
        }

    };

    /**
     * Drops the connection timeout of the address once its attempt has been answered, so that it
     * cannot close a working connection or a later one of the same address.
     */
    private void cancelTimeout(String ad) {
        TimeoutRunnable timeout = mTimeoutMap.remove(ad);
        if (timeout != null) {
            mHandler.removeCallbacks(timeout);
        }
    }

    /**
     * Fires 5000 ms after connectGatt when connection timeouts are enabled and no connection state
     * arrived. It closes the GATT, drops it from mGattMap and puts the address back in scanPool so
     * the watchdog scans for it again. A closed GATT calls back no more, so it also frees the task
     * queue that the connect task holds.
     */
    private class TimeoutRunnable implements Runnable {

        /**
         * The address is read back from this handle each time, because the handle is the only
         * state the timeout keeps.
         */
        private BluetoothGatt gatt;

        TimeoutRunnable(BluetoothGatt bluetoothGatt) {
            gatt = bluetoothGatt;
        }

        @Override
        public void run() {
            Log.d(TAG, "connection timeout - ad: " + gatt.getDevice().getAddress());
            scanPool.add(gatt.getDevice().getAddress());
            gatt.close();
            mGattMap.remove(gatt.getDevice().getAddress());
            // Aborting the job releases the queue that the connect task held, since the closed
            // GATT will never answer.
            ILBLETaskQueue.getDefaultQueue().abortJob(gatt.getDevice().getAddress());
        }

    }

    /**
     * This handler is bound to the looper of the thread that builds the manager, so the watchdog
     * runs on that thread.
     */
    private Handler watchDogHandler = new Handler();
    /**
     * The -1 start values make the first pause check pass, because uptime is counted from boot.
     */
    private long lastStartScan = -1;
    private long lastStopScan = -1;
    private Runnable scanWatchDogRunnable = new Runnable() {

        private static final int MIN_PAUSE_TIME = 1000;
        private static final int MAX_SCAN_TIME = 5000;

        @Override
        public void run() {

            long now = SystemClock.uptimeMillis();

            // A new scan starts only after a stop longer than 1000 ms ago and while no queued GATT
            // task is working. Example: stopped at t=20000, a tick at 21000 gives 1000, which is
            // not more than 1000; the tick at about 22000 starts the scan.
            if (!isScanning()) {
                if ((now - lastStopScan) > MIN_PAUSE_TIME && !ILBLETaskQueue.getDefaultQueue().isWorking()) {
                    Log.d(TAG, "watch dog started scan");
                    realStartScan();
                }
            }

            // A scan is stopped when nothing needs it or after 5000 ms. Example: started at 10000,
            // a tick at 15500 gives 5500, so the scan stops and can restart about two ticks later.
            if ((mShouldReportToCallback == false && scanPool.size() == 0)
                    || ((now - lastStartScan) > MAX_SCAN_TIME)) {
                if (isScanning()) {
                    Log.d(TAG, "watch dog stopped scan");
                    realStopScan();
                }
            }

            // The watchdog reposts itself every 1000 ms until stopWatchingScan removes it.
            watchDogHandler.postDelayed(scanWatchDogRunnable, 1000);

        }

    };

}
