/*
 * Parcelable snapshot of a GATT characteristic's value, permissions and UUID. It can be built from
 * a Samsung SDK characteristic, from a platform characteristic, or from a bare value. Only the
 * permission and UUID are written to a parcel, and they are read back in that same order.
 */
package hk.teldato.ble;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;

import java.util.UUID;

public class ILBLEDeviceCharacteristic implements Parcelable {

    public byte[] value;
    public int permission;
    public UUID uuid;

    public static final Creator<ILBLEDeviceCharacteristic> CREATOR = new Creator<ILBLEDeviceCharacteristic>() {
        @Override
        public ILBLEDeviceCharacteristic createFromParcel(Parcel in) {
            return new ILBLEDeviceCharacteristic(in);
        }

        @Override
        public ILBLEDeviceCharacteristic[] newArray(int size) {
            return new ILBLEDeviceCharacteristic[size];
        }
    };

    /**
     * Leaves value and uuid null and permission 0.
     */
    ILBLEDeviceCharacteristic() {
    }

    public ILBLEDeviceCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.value = characteristic.getValue();
        this.permission = characteristic.getPermissions();
        this.uuid = characteristic.getUuid();

    }

    public ILBLEDeviceCharacteristic(android.bluetooth.BluetoothGattCharacteristic characteristic) {
        this.value = characteristic.getValue();
        this.permission = characteristic.getPermissions();
        this.uuid = characteristic.getUuid();

    }

    /**
     * Wraps a bare value with permission 0 and no UUID, so getUuid returns null for such
     * instances.
     */
    public ILBLEDeviceCharacteristic(byte[] value) {
        this.value = value;
        this.permission = 0;
        this.uuid = null;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them (int, then UUID), or the
     * parcel is misread. The value is not restored here.
     */
    protected ILBLEDeviceCharacteristic(Parcel in) {
        permission = in.readInt();
        uuid = (UUID) in.readValue(UUID.class.getClassLoader());
    }

    public byte[] getValue() {
        return this.value;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must also be read at the same position in the Parcel constructor.
        dest.writeInt(permission);
        dest.writeValue(uuid);
    }
}
