// Stand-in for the Samsung BLE SDK, a device vendor's Bluetooth stack that no package registry
// serves. It holds only what hk.teldato.ble calls, written from those callers.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * GATT client proxy, handed out by BluetoothGattAdapter.getProfileProxy. There is no radio: it
 * keeps what the app and the device side told it and answers from that. What only the remote
 * device can produce (advertisements, its acceptance of a connection, notified frames, RSSI) it
 * does not make up; the device side plays those through the registered callback, see
 * getCallback(). Calls that need no answer from the device (service discovery, reads, writes,
 * cancelling a connection) are called back before they return.
 */
public class BluetoothGatt implements BluetoothProfile {
    private static final int GATT_SUCCESS = 0;

    private BluetoothGattCallback mCallback = null;
    private boolean mIsScanning = false;
    /** Connected devices by address. */
    private final Map<String, BluetoothDevice> mConnectedDevices = new LinkedHashMap<>();
    /** Services of the remote device, by uuid. */
    private final Map<UUID, BluetoothGattService> mServices = new LinkedHashMap<>();

    BluetoothGatt() {
    }

    public boolean registerApp(BluetoothGattCallback callback) {
        mCallback = callback;
        return true;
    }

    public void unregisterApp() {
        mCallback = null;
    }

    /**
     * The device side's entry point: a test plays the remote device by calling this callback,
     * e.g. getCallback().onScanResult(device, rssi, record). Null if no app is registered.
     */
    public BluetoothGattCallback getCallback() {
        return mCallback;
    }

    /** Returns false if a scan is already running. Results come only from the device side. */
    public boolean startScan() {
        if (mIsScanning) {
            return false;
        }
        mIsScanning = true;
        return true;
    }

    public void stopScan() {
        mIsScanning = false;
    }

    /**
     * Records the device as connected at once and does not call back. The device's acceptance,
     * onConnectionStateChange(device, 0, STATE_CONNECTED), is played by the device side. Calling
     * back here would run the app's connected handling inside this call, before the app has
     * noted that it is connecting. autoConnect is ignored.
     */
    public boolean connect(BluetoothDevice device, boolean autoConnect) {
        mConnectedDevices.put(device.getAddress(), device);
        return true;
    }

    /**
     * Drops the connection and calls back onConnectionStateChange(device, 0, STATE_DISCONNECTED).
     * Nothing happens for a device that is not connected.
     */
    public void cancelConnection(BluetoothDevice device) {
        if (mConnectedDevices.remove(device.getAddress()) != null && mCallback != null) {
            mCallback.onConnectionStateChange(device, GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return mConnectedDevices.containsKey(device.getAddress()) ?
                BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(mConnectedDevices.values());
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        // Devices here are either connected or not listed, so only STATE_CONNECTED can match.
        for (int state : states) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                return getConnectedDevices();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Adds a service of the remote device, replacing one already added with the same uuid. It is
     * the device side's part: the app finds it through getService once connected.
     */
    public void addService(BluetoothGattService service) {
        mServices.put(service.getUuid(), service);
    }

    /**
     * Calls back onServicesDiscovered(device, 0) for a connected device. Returns false, with no
     * call back, for one that is not connected.
     */
    public boolean discoverServices(BluetoothDevice device) {
        if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        if (mCallback != null) {
            mCallback.onServicesDiscovered(device, GATT_SUCCESS);
        }
        return true;
    }

    /** Returns null if the device is not connected or has no service with this uuid. */
    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
            return null;
        }
        return mServices.get(uuid);
    }

    /** Calls back onCharacteristicRead(characteristic, 0) with the value the characteristic holds. */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mCallback != null) {
            mCallback.onCharacteristicRead(characteristic, GATT_SUCCESS);
        }
        return true;
    }

    /** Calls back onCharacteristicWrite(characteristic, 0); the value stays on the characteristic. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mCallback != null) {
            mCallback.onCharacteristicWrite(characteristic, GATT_SUCCESS);
        }
        return true;
    }

    /**
     * Nothing to switch: changed values reach the app only when the device side plays
     * onCharacteristicChanged.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enable) {
        return true;
    }

    /** Calls back onDescriptorWrite(descriptor, 0); the value stays on the descriptor. */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (mCallback != null) {
            mCallback.onDescriptorWrite(descriptor, GATT_SUCCESS);
        }
        return true;
    }

    /**
     * Does not call back: the RSSI is measured on the device's signal, so the device side plays
     * onReadRemoteRssi. Returns false for a device that is not connected.
     */
    public boolean readRemoteRssi(BluetoothDevice device) {
        return getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
    }

    // The three methods below are hidden in the public SDK but abstract in android-all's
    // BluetoothProfile, so they are needed to compile against it. No @Override, so the class
    // still compiles against the public SDK.

    public void onServiceConnected(IBinder service) {
    }

    public void onServiceDisconnected() {
    }

    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
