// Stand-in for the Samsung BLE SDK, a device vendor's Bluetooth stack that no package registry
// serves. It holds only what hk.teldato.ble calls, written from those callers.
package com.samsung.android.sdk.bt.gatt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A characteristic of the remote device. Its value is whatever was last set, by the app before a
 * write or by the device side before a read or a change; null until then.
 */
public class BluetoothGattCharacteristic {
    private final UUID mUuid;
    private final int mPermissions;
    private final Map<UUID, BluetoothGattDescriptor> mDescriptors = new LinkedHashMap<>();
    private byte[] mValue = null;

    /** properties is not kept: nothing in the app reads it back. */
    public BluetoothGattCharacteristic(UUID uuid, int properties, int permissions) {
        mUuid = uuid;
        mPermissions = permissions;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public int getPermissions() {
        return mPermissions;
    }

    /** Returns the stored array itself, not a copy. */
    public byte[] getValue() {
        return mValue;
    }

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }

    /** Adds the descriptor, replacing one already added with the same uuid. */
    public boolean addDescriptor(BluetoothGattDescriptor descriptor) {
        mDescriptors.put(descriptor.getUuid(), descriptor);
        return true;
    }

    /** Returns null if no descriptor with this uuid was added. */
    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        return mDescriptors.get(uuid);
    }
}
