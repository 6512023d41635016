package hk.teldato.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import cn.calrazo.xiaofeijianglib.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ILAndroidBLEManagerTest extends AppTestBase {
    static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";
    static final UUID FFF0 = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb"),
            FFF4 = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb"),
            CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private RecordingService svc;
    private ILBLEManager m;

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private BluetoothDevice device(String ad, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(ad);
        shadowOf(d).setName(name);
        return d;
    }

    private BluetoothAdapter.LeScanCallback scanner() {
        return shadowOf(adapter).getSingleLeScanCallback();
    }

    private void start() {
        svc = Robolectric.buildService(RecordingService.class).create().get();
        m = svc.mBLEManager;
        assertTrue(m instanceof ILAndroidBLEManager);
    }

    @Test
    public void watchdogScansWithNameFilter() {
        start();
        Bundle filter = new Bundle();
        filter.putStringArrayList(ILBLEManager.DEVICE_NAME_FILTER_KEY, new ArrayList<>(Arrays.asList("spy-tpms")));
        m.startFilteredScan(filter);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        idle(1000);
        assertTrue(m.isScanning());
        scanner().onLeScan(device(A, "SPY-TPMS"), -50, new byte[]{2, 1, 6});
        scanner().onLeScan(device(B, "OTHER"), -50, new byte[0]);
        idle(0);
        assertEquals(Arrays.asList(A), svc.scanned);
        assertNotNull(m.getILBLEDevice(A));
        assertNull(m.getILBLEDevice(B));

        idle(5000);
        assertTrue(m.isScanning());
        idle(1000);
        assertFalse(m.isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        ILBLETaskQueue.getDefaultQueue().submit(B, () -> { });
        idle(3000);
        assertFalse(m.isScanning());
        ILBLETaskQueue.getDefaultQueue().unlock();
        idle(1000);
        assertTrue(m.isScanning());
    }

    @Test
    public void connectNotifyFrameAndReconnect() {
        start();
        m.startScan();
        idle(1000);
        BluetoothDevice dev = device(A, "SPY-TPMS");
        scanner().onLeScan(dev, -50, new byte[0]);
        assertTrue(svc.connectDevice(A));
        List<BluetoothGatt> gatts = shadowOf(dev).getBluetoothGatts();
        assertEquals(1, gatts.size());
        assertTrue(ILBLETaskQueue.getDefaultQueue().isWorking());
        assertFalse(m.isScanning());

        BluetoothGatt gatt = gatts.get(0);
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(FFF4,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE);
        ch.addDescriptor(ccc);
        service.addCharacteristic(ch);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(ch);
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, dev);
        sg.notifyConnection(A);
        assertFalse(ILBLETaskQueue.getDefaultQueue().isWorking());
        idle(0);
        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED), svc.states);
        assertEquals(Arrays.asList(A), svc.discovered);

        assertTrue(m.notifyCharacteristic(A, FFF0.toString(), FFF4.toString(), true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sg.getLatestWrittenBytes());
        assertFalse(ILBLETaskQueue.getDefaultQueue().isWorking());

        byte[] frame = {1, 2, 3, 4};
        ch.setValue(frame);
        sg.getGattCallback().onCharacteristicChanged(gatt, ch);
        idle(0);
        assertEquals(1, svc.changed.size());
        assertArrayEquals(frame, svc.changed.get(0).value);
        assertEquals(FFF4, svc.changed.get(0).getUuid());

        ShadowBluetoothManager.reset();
        sg.notifyDisconnection(A);
        idle(3000);
        assertTrue(m.isScanning());
        scanner().onLeScan(dev, -50, new byte[0]);
        assertEquals(2, gatts.size());

        ShadowBluetoothGatt sg2 = Shadow.extract(gatts.get(1));
        shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, dev);
        sg2.notifyConnection(A);
        svc.disconnectDevice(A);
        ShadowBluetoothManager.reset();
        idle(3000);
        scanner().onLeScan(dev, -50, new byte[0]);
        assertEquals(2, gatts.size());
    }
}
