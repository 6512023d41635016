/*
 * Checks helpers of the BLE library on their own: decoding the 4-byte FLOAT and 2-byte SFLOAT
 * number formats, extracting manufacturer data from a raw advertisement, and writing a
 * characteristic to a Parcel and reading it back.
 */
package hk.teldato.ble;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;

import cn.calrazo.xiaofeijianglib.AppTestBase;

import org.junit.Test;


public class BLELibraryTest extends AppTestBase {

    @Test
    public void ieeeFloatAndSFloat() {
        // FLOAT is little-endian, with a 24-bit signed mantissa followed by an 8-bit signed
        // power-of-ten exponent. Here 0x00016D = 365 with exponent −1 gives 36.5.
        assertEquals(36.5f, IEEENumber.IEEEFloatToFloat(new byte[]{0x6D, 0x01, 0x00, (byte) 0xFF}), 1e-5f);
        assertEquals(-3.65f, IEEENumber.IEEEFloatToFloat(new byte[]{(byte) 0x93, (byte) 0xFE, (byte) 0xFF, (byte) 0xFE}), 1e-5f);
        // Mantissa 0xFFFFFF is −1 and exponent 2 is 100, giving −100.
        assertEquals(-100f, IEEENumber.IEEEFloatToFloat(new byte[]{-1, -1, -1, 0x02}), 0f);
        // SFLOAT packs a 12-bit mantissa and a 4-bit exponent into two little-endian bytes. 0x2005
        // has mantissa 5 and exponent 2, giving 500.
        assertEquals(500f, IEEENumber.IEEESFloatToFloat(new byte[]{0x05, 0x20}), 0f);
        assertEquals(36.5f, IEEENumber.IEEESFloatToFloat(new byte[]{0x6D, (byte) 0xF1}), 1e-5f);
        assertEquals(-3.65f, IEEENumber.IEEESFloatToFloat(new byte[]{(byte) 0x93, (byte) 0xEE}), 1e-5f);
        // Exponent nibble 0x8 is −8 with mantissa 1, giving 1e-8.
        assertEquals(1e-8f, IEEENumber.IEEESFloatToFloat(new byte[]{0x01, (byte) 0x80}), 1e-12f);
        // Each decoder accepts only its own byte length and throws IllegalArgumentException for
        // any other.
        try {
            IEEENumber.IEEEFloatToFloat(new byte[2]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            IEEENumber.IEEESFloatToFloat(new byte[4]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void broadcastKeepsManufacturerData() {
        // The advertisement is a series of structures, each prefixed by its length. Length 5 with
        // type 0xFF leaves four bytes of manufacturer data, which are kept as boxed Bytes.
        ILBLEBroadcast b = new ILBLEBroadcast(new byte[]{2, 1, 6, 5, (byte) 0xFF, 0x4C, 0x00, 0x01, 0x02,
                3, 0x03, 0x0F, 0x18, 0, 0, 0});
        assertArrayEquals(new Byte[]{0x4C, 0x00, 0x01, 0x02}, b.manufacturerData);
        // Without a 0xFF structure, manufacturerData stays null.
        assertNull(new ILBLEBroadcast(new byte[]{2, 1, 6, 3, 0x03, 0x0F, 0x18}).manufacturerData);
    }

    @Test
    public void characteristicParcelKeepsPermissionAndUuid() {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHR, 0x10, 0x11);
        ch.setValue(new byte[]{1, 2});
        Parcel p = Parcel.obtain();
        new ILBLEDeviceCharacteristic(ch).writeToParcel(p, 0);
        p.setDataPosition(0);
        ILBLEDeviceCharacteristic back = ILBLEDeviceCharacteristic.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(0x11, back.permission);
        assertEquals(CHR, back.getUuid());
        // The value set before writing does not survive the parcel; only the permission and the
        // UUID come back.
        assertNull(back.getValue());
    }
}
