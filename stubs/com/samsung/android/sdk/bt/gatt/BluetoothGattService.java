// Stand-in for the Samsung BLE SDK, a device vendor's Bluetooth stack that no package registry
// serves. It holds only what hk.teldato.ble calls, written from those callers.
package com.samsung.android.sdk.bt.gatt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A service of the remote device, holding the characteristics added to it. */
public class BluetoothGattService {
    private final UUID mUuid;
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new LinkedHashMap<>();

    public BluetoothGattService(UUID uuid) {
        mUuid = uuid;
    }

    public UUID getUuid() {
        return mUuid;
    }

    /** Adds the characteristic, replacing one already added with the same uuid. */
    public boolean addCharacteristic(BluetoothGattCharacteristic characteristic) {
        mCharacteristics.put(characteristic.getUuid(), characteristic);
        return true;
    }

    /** Returns null if no characteristic with this uuid was added. */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return mCharacteristics.get(uuid);
    }
}
