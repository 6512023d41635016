// Stand-in for the Samsung BLE SDK, a device vendor's Bluetooth stack that no package registry
// serves. It holds only what hk.teldato.ble calls, written from those callers.
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

/**
 * A descriptor of a remote characteristic. Its value is whatever was last set, null until then.
 */
public class BluetoothGattDescriptor {
    /** Values of the client characteristic configuration descriptor (0x2902), little endian. */
    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
    public static final byte[] ENABLE_INDICATION_VALUE = {0x02, 0x00};
    public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};

    private final UUID mUuid;
    private byte[] mValue = null;

    /** permissions is not kept: nothing in the app reads it back. */
    public BluetoothGattDescriptor(UUID uuid, int permissions) {
        mUuid = uuid;
    }

    public UUID getUuid() {
        return mUuid;
    }

    /**
     * Lets the device side see what the app wrote, e.g. which configuration value enabled the
     * notifications.
     */
    public byte[] getValue() {
        return mValue;
    }

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }
}
