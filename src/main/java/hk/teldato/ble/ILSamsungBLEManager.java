/*
 * A single-connection Bluetooth LE manager built on the Samsung GATT SDK. The constructor requests
 * a GATT profile proxy, which arrives asynchronously in mProfileServiceListener; that listener
 * stores it in mBluetoothGatt and registers mGattCallbacks, so methods that use mBluetoothGatt
 * need the proxy to have arrived first. Connects, writes and reads are submitted to the default
 * ILBLETaskQueue keyed by address. The queue is unlocked directly on paths that issue no GATT
 * call, and otherwise by the discovery, write and read callbacks through unlockAndRestartScan.
 * Scanning is stopped before each queued GATT operation and restarted afterwards, and the one
 * connected device is tracked in static fields shared by all instances.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Only one remote device is held at a time, which is why getConnectionLimit returns 1 and the GATT
 * methods reject any address other than the held device's.
 */
public class ILSamsungBLEManager extends ILBLEManager {
    private static final String TAG = "ILSamsungBLEManager";

    /**
     * The SDK proxy through which every scan and GATT call goes; it is null until
     * onServiceConnected and set back to null by onServiceDisconnected.
     */
    private static BluetoothGatt mBluetoothGatt = null;
    /**
     * Set when onConnectionStateChange reports connected and cleared on any other state, so a
     * non-null value means the single link is taken and connectDevice's task will refuse a second
     * device.
     */
    private static BluetoothDevice mBluetoothDevice = null;
    private static String mDeviceAddress = null;
    /**
     * True from the queued connect call until a state change arrives; a disconnect state seen
     * while it is true triggers a retry in onConnectionStateChange.
     */
    private static boolean mIsConnecting = false;

    /**
     * Throws a RuntimeException carrying BLUETOOTH_NOT_ENABLED when the adapter is off; otherwise
     * the GATT proxy is only requested here and becomes usable later, in onServiceConnected.
     */
    ILSamsungBLEManager() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(!mBluetoothAdapter.isEnabled()) {
            throw new RuntimeException(BLUETOOTH_NOT_ENABLED);
        }

        BluetoothGattAdapter.getProfileProxy(mContext, mProfileServiceListener,
                BluetoothGattAdapter.GATT);
    }

    @Override
    public int getConnectionLimit() {
        return 1;
    }

    /**
     * Releases the queue so the next task can run, then schedules startScanRunnable 1500 ms later;
     * removing pending callbacks first keeps only one restart pending, so a burst of completions
     * pushes the restart back instead of stacking restarts.
     */
    private void unlockAndRestartScan() {
        ILBLETaskQueue.getDefaultQueue().unlock();

        mHandler.removeCallbacks(startScanRunnable);
        mHandler.postDelayed(startScanRunnable, 1500);
    }

    @Override
    public ILBLEDevice getILBLEDevice(String ad) {
        // Returns null for an address that was never scanned, since lookup is a plain map get.
        return mScannedDevices.get(ad);
    }

    @Override
    public void disconnectAllDevices() {
        Log.d(TAG, "disconnectAllDevices");
        // With at most one device held, disconnecting that device covers all connections.
        if (mBluetoothDevice != null) {
            disconnectDevice(mBluetoothDevice.getAddress());
        }
    }

    @Override
    public boolean isScanning() {
        return mIsScanning;
    }

    @Override
    public void startScan() {
        startScan(true);
    }

    @Override
    public void startScan(boolean shouldReport) {
        // The report flag is stored even when a scan is already running, so calling this again
        // changes reporting without restarting the scan.
        mShouldReportToCallback = shouldReport;
        if (!isScanning()) {
            mBluetoothGatt.startScan();
            mIsScanning = true;
        } else {
            Log.w(TAG, "already scanning");
        }
    }

    @Override
    public void stopScan() {
        // The report flag is cleared here and not in realStopScan, so the internal stops made
        // around GATT operations leave reporting as it was.
        mShouldReportToCallback = false;
        realStopScan();
    }

    /**
     * Stops and starts unconditionally, ignoring mIsScanning, so the stack is restarted even if
     * the flag and the stack disagree.
     */
    @Override
    public void secureStartScan() {
        mBluetoothGatt.stopScan();
        mBluetoothGatt.startScan();
        mIsScanning = true;
    }

    @Override
    public ArrayList<ILBLEDevice> getILBLEDevices() {
        // Builds a new list on each call; changing it does not change mScannedDevices.
        ArrayList<ILBLEDevice> devices = new ArrayList<>();
        for (Map.Entry<String, ILBLEDevice> entry : mScannedDevices.entrySet()) {
            devices.add(entry.getValue());
        }
        return devices;
    }

    @Override
    public boolean isDeviceConnected(String ad) {
        // The state is asked of the GATT proxy for a device object built from the address, so it
        // reflects the stack and not mBluetoothDevice.
        BluetoothDevice d = mBluetoothAdapter.getRemoteDevice(ad);
        return mBluetoothGatt.getConnectionState(d) ==
                BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public boolean startNewConnection(String ad) {
        Log.i(TAG, "Samsung BLE does not support startNewConnection(), will call connectDevice()");
        // The same connected check is repeated inside connectDevice; both return false for an
        // address that is already connected.
        if (isDeviceConnected(ad)) {
            Log.w(TAG, "device already connected, address :" + ad);
            return false;
        }
        return connectDevice(ad);
    }

    /**
     * Returns true once the connect task is queued, not when the link is up. The address must
     * already be in mScannedDevices. When the task runs while another device is held, the address
     * goes to scanPool and the queue is unlocked, since no GATT call means no callback would
     * unlock it. On the connect path the unlock comes later, from onServicesDiscovered or from
     * discoverService's failure branch.
     */
    @Override
    public boolean connectDevice(final String ad) {
        Log.i(TAG, "connectDevice " + ad);
        if (isDeviceConnected(ad)) {
            Log.w(TAG, "device already connected, address :" + ad);
            return false;
        } else {
            final BluetoothDevice device = mScannedDevices.containsKey(ad) ? mScannedDevices.get(ad).mDevice : null;
            if (device == null) {
                Log.w(TAG, "device has never been discovered, address :" + ad);
                return false;
            } else {
                ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothDevice != null) {
                            Log.w(TAG, "Samsung BLE does not support multiple connection");
                            scanPool.add(ad);
                            ILBLETaskQueue.getDefaultQueue().unlock();
                        } else {
                            Log.i(TAG, "try to connect");
                            mBluetoothGatt.connect(device, false);
                            mIsConnecting = true;
                            // Scanning is halted while the connection is being made; it resumes
                            // after service discovery or after a disconnect.
                            realStopScan();
                        }
                    }
                });
                return true;
            }
        }
    }

    @Override
    public boolean smartConnectDevice(String ad) {
        return startNewConnection(ad);
    }

    @Override
    public boolean closeConnection(String ad) {
        Log.d(TAG, "Samsung BLE does not support closeConnection(), will call disconnectDevice()");
        return disconnectDevice(ad);
    }

    @Override
    public boolean disconnectDevice(final String ad) {
        boolean result = false;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            // Auto-reconnect is turned off before cancelling, so the disconnect branch of
            // onConnectionStateChange will not call reconnect for a link the caller closed on
            // purpose.
            getILBLEDevice(ad).setShouldAutoReconnect(false);
            // The cancel targets mBluetoothDevice; the address is only used for the connected
            // check.
            mBluetoothGatt.cancelConnection(mBluetoothDevice);
            result = true;
        } else {
            Log.w(TAG, "device is not connected");
        }
        return result;
    }

    /**
     * Called by onConnectionStateChange right after a connect. On failure the queue is unlocked
     * here, because no onServicesDiscovered will come to release the connect task.
     */
    @Override
    public boolean discoverService(String ad) {
        boolean result;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            Log.i(TAG, "try to discoverServices");
            mBluetoothGatt.discoverServices(mBluetoothDevice);
            result = true;
        } else {
            Log.w(TAG, "device is not connected");
            ILBLETaskQueue.getDefaultQueue().unlock();
            result = false;
        }
        return result;
    }

    @Override
    public boolean readRemoteRssi(String ad) {
        boolean result;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            // Not queued; the result comes back through onReadRemoteRssi as an ACTION_READ_RSSI
            // broadcast.
            mBluetoothGatt.readRemoteRssi(mBluetoothDevice);
            result = true;
        } else {
            Log.w(TAG, "device is not connected");
            result = false;
        }
        return result;
    }

    @Override
    public boolean writeCharacteristic(final String ad, String serviceUuid, final String uuid, final byte[] value) {
        boolean result = false;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            if (!mBluetoothDevice.getAddress().equals(ad)) {
                Log.w(TAG, "Samsung BLE does not support multiple connection");
            } else {
                final BluetoothGattService service = mBluetoothGatt.getService(mBluetoothDevice,
                        UUID.fromString(serviceUuid));

                if (service == null) {
                    Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                } else {
                    ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {
                        @Override
                        public void run() {
                            // The connection is checked again here because it may drop between
                            // submit and run. With no GATT call issued (also for an unknown
                            // characteristic), no callback will unlock the queue, so it is
                            // unlocked directly.
                            if (isDeviceConnected(ad)) {
                                // Scanning is halted before the write; unlockAndRestartScan
                                // restarts it 1500 ms after the write callback.
                                realStopScan();

                                BluetoothGattCharacteristic charac = service.getCharacteristic(UUID.fromString(uuid));
                                if (charac == null) {
                                    Log.w(TAG, "characteristic not found");
                                    ILBLETaskQueue.getDefaultQueue().unlock();
                                    return;
                                }
                                // The value is set on the characteristic object and then the write
                                // is issued; success or failure is reported only by the status in
                                // the ACTION_CHARACTERISTIC_WRITE broadcast.
                                charac.setValue(value);
                                mBluetoothGatt.writeCharacteristic(charac);
                            } else {
                                Log.d(TAG, "device is no longer connected");
                                ILBLETaskQueue.getDefaultQueue().unlock();
                            }
                        }
                    });
                    result = true;
                }
            }
        } else {
            Log.w(TAG, "device is not connected");
        }

        return result;
    }

    @Override
    public boolean readCharacteristic(final String ad, String serviceUuid, final String uuid) {
        boolean result = false;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            if (!mBluetoothDevice.getAddress().equals(ad)) {
                Log.w(TAG, "Samsung BLE does not support multiple connection");
            } else {
                final BluetoothGattService service = mBluetoothGatt.getService(mBluetoothDevice,
                        UUID.fromString(serviceUuid));

                if (service == null) {
                    Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                } else {
                    ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {
                        @Override
                        public void run() {
                            if (isDeviceConnected(ad)) {
                                realStopScan();

                                BluetoothGattCharacteristic charac = service.getCharacteristic(UUID.fromString(uuid));
                                if (charac == null) {
                                    Log.w(TAG, "characteristic not found");
                                    ILBLETaskQueue.getDefaultQueue().unlock();
                                    return;
                                }
                                mBluetoothGatt.readCharacteristic(charac);
                            } else {
                                // No read is issued on this path, so the queue must be released
                                // here or later tasks for the device would wait.
                                ILBLETaskQueue.getDefaultQueue().unlock();
                                Log.d(TAG, "device is no longer connected");
                            }
                        }
                    });
                    result = true;
                }
            }
        } else {
            Log.w(TAG, "device is not connected");
        }

        return result;
    }

    @Override
    public boolean notifyCharacteristic(String ad, String serviceUuid, final String uuid, boolean on) {
        // Picks the enable or disable notification value for the descriptor and passes it on with
        // the flag.
        return notifyCharacteristic(ad, serviceUuid, uuid, on ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, on);
    }

    @Override
    public boolean indicateCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {
        // Enabling writes the indication value; disabling writes the same disable value used for
        // notifications.
        return notifyCharacteristic(ad, serviceUuid, uuid, on ?
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, on);
    }

    /**
     * Enables/disables notification on the indicated characteristic and writes
     * the given value to its client characteristic configuration descriptor.
     * @param ad    the address of the connected device
     * @param serviceUuid   the uuid of the service which the characteristic is
     *                      belonging to.
     * @param uuid  the uuid of the characteristic
     * @param value the value written to the configuration descriptor
     * @param on    determine enabling/disabling notification is needed for the
     *              indicated characteristic
     * @return      whether the descriptor write was issued
     */
    public boolean notifyCharacteristic(final String ad, String serviceUuid, final String uuid, byte[] value, boolean on) {
        // Runs immediately and is not queued, and onDescriptorWrite sends no broadcast, so true
        // only means the descriptor write was issued. It returns false when the characteristic or
        // its configuration descriptor is missing.
        boolean result = false;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            if (!mBluetoothDevice.getAddress().equals(ad)) {
                Log.w(TAG, "Samsung BLE does not support multiple connection");
            } else {

                BluetoothGattService service = mBluetoothGatt.getService(mBluetoothDevice,
                        UUID.fromString(serviceUuid));

                if (service == null) {
                    Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                } else {
                    BluetoothGattCharacteristic charac = service.getCharacteristic(UUID.fromString(uuid));
                    if (charac == null) {
                        return false;
                    }

                    // Registers locally for changes so the stack delivers onCharacteristicChanged;
                    // the peripheral starts sending only after the descriptor below is written.
                    mBluetoothGatt.setCharacteristicNotification(charac, on);

                    // client characteristic configuration descriptor
                    UUID uuidDescConfig = UUID.fromString(UUID_NOTIFICATION_VALUE);
                    
                    BluetoothGattDescriptor clientConfig = charac.getDescriptor(uuidDescConfig);
                    if (clientConfig == null) {
                        return false;
                    } else {
                        clientConfig.setValue(value);
                        mBluetoothGatt.writeDescriptor(clientConfig);
                        result = true;
                    }
                }
            }
        } else {
            Log.w(TAG, "device is not connected");
        }

        return result;
    }

    @Override
    public void reconnect(String ad) {
        // Does not connect directly: the address is placed in scanPool, and scanning is started if
        // it is not already running, so the device can be seen again.
        scanPool.add(ad);
        if (mIsScanning == false) {
            startScan();
        }
    }

    @Override
    public void startFilteredScan(Bundle filter) {
        // A null filter turns filtering off; any earlier filter is replaced.
        mScanFilter = filter;
        shouldFilterScan = filter != null;
        startScan();
    }

    @Override
    public void realStopScan() {
        // Logs and does nothing when no scan is running, so repeated calls are harmless to
        // mIsScanning.
        if (isScanning()) {
            Log.i(TAG, "stop scan");
            mBluetoothGatt.stopScan();
            mIsScanning = false;
        } else {
            Log.w(TAG, "not scanning");
        }
    }

    /**
     * Receives the asynchronous proxy. After a service disconnection the app is unregistered and
     * the proxy is set to null, so later calls need the service to return first.
     */
    private BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "onServiceConnected() - client. profile is"+profile);
            if (profile == BluetoothGattAdapter.GATT) {
                Log.d(TAG, " Inside GATT onServiceConnected() - client. profile is"+profile);
                mBluetoothGatt = (BluetoothGatt) proxy;
                // Registering mGattCallbacks is what routes scan results and every GATT event
                // below into this class.
                mBluetoothGatt.registerApp(mGattCallbacks);
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothGattAdapter.GATT) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.unregisterApp();
                    mBluetoothGatt = null;
                }
            }
        }
    };

    /**
     * Turns each SDK event into a broadcast through manager, carrying the device address and,
     * where given, status and data.
     */
    private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results go straight to the inherited onScanned handler.
            onScanned(device, rssi, scanRecord);
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device,
                                            int status, int newState) {
            String ad = device.getAddress();

            Log.i(TAG, "onConnectionStateChange - device: " + device.getAddress() +
                    " - newState: " + newState +
                    " - status: " + status +
                    " - isDeviceConnected(): " + isDeviceConnected(ad));

            // Every transition is broadcast first, whatever the new state, with the address, new
            // state and status.
            Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGED);
            intent.putExtra(EXTRA_ADDRESS, ad);
            intent.putExtra(EXTRA_CONNECTION_STATE, newState);
            intent.putExtra(EXTRA_STATUS, status);
            manager.sendBroadcast(intent);

            // On connect the held device is recorded, the connecting flag cleared, and service
            // discovery started at once; discovery's callback then releases the queue held by the
            // connect task.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mDeviceAddress = ad;
                mIsConnecting = false;
                mBluetoothDevice = device;

                discoverService(ad);
            } else {
                Log.d(TAG, "onConnectionStateChange - mIsConnecting: " + mIsConnecting);

                //clean this task out of queue
                ILBLETaskQueue.getDefaultQueue().abortJob(ad);

                // Any state other than connected frees the single slot, so a later connectDevice
                // can take a new device.
                mDeviceAddress = null;
                mBluetoothDevice = null;

                // A drop while still connecting counts as a failed attempt. If
                // mHasConnectionTimeout is false, connectDevice(ad) queues another try. For
                // example, a connect that fails before linking with the flag unset is retried at
                // once, while with the flag set the attempt is abandoned. A drop of an established
                // link reaches the else branch.
                if (mIsConnecting) {
                    if (!mHasConnectionTimeout) {
                        connectDevice(ad);
                    } else {
                        Log.d(TAG, "onConnectionTimeout, " + ad);
                        mIsConnecting = false;
                    }
                } else {
                    mIsConnecting = false;
                }

                // Scanning resumes after every disconnect or failed attempt.
                startScan();
                Log.d(TAG, "mDeviceAddress = null");

                // The flag is cleared by disconnectDevice, so only drops the caller did not
                // request lead to a reconnect through scanPool.
                if (getILBLEDevice(ad).shouldAutoReconnect()) {
                    reconnect(ad);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, int status) {
            Log.i(TAG, "onServiceDiscovered " + device.getAddress() + " " + status);
            // Releases the queue held since the connect task and schedules the scan restart. From
            // here on, getService lookups in read, write and notify can succeed.
            unlockAndRestartScan();
            Intent intent = new Intent(ACTION_SERVICE_DISCOVERED);
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_STATUS, status);
            manager.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_CHARACTERISTIC_CHANGE);
            // The callback gives no device, so the address is taken from the single held device.
            intent.putExtra(EXTRA_ADDRESS, mBluetoothDevice.getAddress());
            intent.putExtra(EXTRA_CHARACTERISTIC, new ILBLEDeviceCharacteristic(characteristic));
            manager.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicWrite " + status);
            // Completes the queued write: the queue is released and the scan restart scheduled
            // before the result is broadcast with a copy of the characteristic.
            unlockAndRestartScan();
            Intent intent = new Intent(ACTION_CHARACTERISTIC_WRITE);
            intent.putExtra(EXTRA_ADDRESS, mBluetoothDevice.getAddress());
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_CHARACTERISTIC, new ILBLEDeviceCharacteristic(characteristic));
            manager.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicRead " + status);
            // Completes the queued read the same way; the broadcast copy carries the value read.
            unlockAndRestartScan();
            Intent intent = new Intent(ACTION_CHARACTERISTIC_READ);
            intent.putExtra(EXTRA_ADDRESS, mBluetoothDevice.getAddress());
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_CHARACTERISTIC, new ILBLEDeviceCharacteristic(characteristic));
            manager.sendBroadcast(intent);
        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            // Sends no broadcast and does not unlock the queue, which fits notifyCharacteristic
            // writing the descriptor outside the queue.
            super.onDescriptorWrite(descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
            // Carries the RSSI from readRemoteRssi; it does not touch the queue, because that read
            // was never queued.
            Intent intent = new Intent(ACTION_READ_RSSI);
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_RSSI, rssi);
            manager.sendBroadcast(intent);
        }
    };
}
