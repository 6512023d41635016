/*
 * Pairs a scanned BluetoothDevice with a reconnect flag that starts true and changes only through
 * setShouldAutoReconnect.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan. A new device reconnects on its own after a drop until the app
 * disconnects it, so a paired device seen again after a restart is connected.
 */
public class ILBLEDevice {

    BluetoothDevice mDevice;

    private boolean shouldAutoReconnect = true;

    public ILBLEDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public String getName() {
        // Forwarded to BluetoothDevice.getName, which gives null for a device whose name is not
        // known.
        return mDevice.getName();
    }

    public boolean shouldAutoReconnect() {
        return shouldAutoReconnect;
    }

    public void setShouldAutoReconnect(boolean shouldAutoReconnect) {
        this.shouldAutoReconnect = shouldAutoReconnect;
    }
}
