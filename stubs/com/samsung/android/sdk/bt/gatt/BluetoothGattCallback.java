// Stand-in for the Samsung BLE SDK, a device vendor's Bluetooth stack that no package registry
// serves. It holds only what hk.teldato.ble calls, written from those callers.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

/**
 * Events of the GATT stack and of the remote device. Every callback does nothing unless
 * overridden.
 */
public abstract class BluetoothGattCallback {
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    public void onServicesDiscovered(BluetoothDevice device, int status) {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }

    public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
    }
}
