// Stand-in for the Samsung BLE SDK, a device vendor's Bluetooth stack that no package registry
// serves. It holds only what hk.teldato.ble calls, written from those callers.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public final class BluetoothGattAdapter {
    /** Profile id of the GATT client proxy. Its value is Android's own GATT profile id. */
    public static final int GATT = BluetoothProfile.GATT;

    /**
     * The device has one GATT service, so every proxy request is handed the same BluetoothGatt.
     * A test asks for it the same way the manager does and so reaches the manager's one.
     */
    private static final BluetoothGatt sGatt = new BluetoothGatt();

    private BluetoothGattAdapter() {
    }

    /**
     * Hands the GATT proxy to listener.onServiceConnected before returning. Any profile other than
     * GATT is refused with false and no call back.
     */
    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener,
                                          int profile) {
        if (profile != GATT) {
            return false;
        }
        listener.onServiceConnected(profile, sGatt);
        return true;
    }
}
