/*
 * Drives the Samsung manager through scan, connect, service discovery and one notified frame, with
 * the test playing the remote device through the callback the manager registered on the shared
 * stub BluetoothGatt. After each event it plays, the test idles the main looper, then asserts on
 * what RecordingService recorded.
 */
package hk.teldato.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import cn.calrazo.xiaofeijianglib.AppTestBase;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class ILSamsungBLEManagerTest extends AppTestBase {

    @Test
    public void scanConnectDiscoverAndFrame() throws Exception {
        // Build.MODEL is restored by Robolectric's ShadowBuild resetter
        ShadowBuild.setModel("GT-I9500");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // The manager keeps its device, address, proxy and connecting flag in static fields, which
        // outlive one test, so they are cleared first.
        for (String f : new String[]{"mBluetoothGatt", "mBluetoothDevice", "mDeviceAddress"}) {
            setStatic(ILSamsungBLEManager.class, f, null);
        }
        setStatic(ILSamsungBLEManager.class, "mIsConnecting", false);
        // The stub hands every caller the same static BluetoothGatt, so this is the manager's own
        // proxy; its connected devices and scan flag persist too, and a scan left running would
        // make startScan return false.
        BluetoothGatt g = (BluetoothGatt) field(BluetoothGattAdapter.class, "sGatt").get(null);
        ((Map<?, ?>) field(BluetoothGatt.class, "mConnectedDevices").get(g)).clear();
        g.stopScan();

        RecordingService svc = Robolectric.buildService(RecordingService.class).create().get();
        ILBLEManager m = svc.mBLEManager;
        assertTrue(m instanceof ILSamsungBLEManager);
        String a = A;
        BluetoothDevice dev = adapter.getRemoteDevice(a);
        svc.startScan();
        assertTrue(m.isScanning());
        assertFalse(svc.connectDevice(B)); // never scanned
        g.getCallback().onScanResult(dev, -60, new byte[0]);
        // The recorded lists stay empty until the main looper runs what the manager left pending
        // for the service.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(a), svc.scanned);

        assertTrue(svc.connectDevice(a));
        assertTrue(ILBLETaskQueue.getDefaultQueue().isWorking());
        assertFalse(m.isScanning());
        // The remote device's services go in before it accepts, because the stub answers discovery
        // at once and getService finds only what was added.
        BluetoothGattService service = new BluetoothGattService(SVC);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHR, 0x10, 1);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC, 0);
        ch.addDescriptor(ccc);
        service.addCharacteristic(ch);
        g.addService(service);
        g.getCallback().onConnectionStateChange(dev, 0, BluetoothProfile.STATE_CONNECTED);
        assertFalse(ILBLETaskQueue.getDefaultQueue().isWorking());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED), svc.states);
        // The address is here because discovery ran inside the connected handling and the stub
        // called back onServicesDiscovered before returning.
        assertEquals(Arrays.asList(a), svc.discovered);

        assertTrue(m.notifyCharacteristic(a, SVC.toString(), CHR.toString(), true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());
        byte[] frame = {5, 6, 7};
        ch.setValue(frame);
        g.getCallback().onCharacteristicChanged(ch);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(frame, svc.changed.get(0).value);
    }
}
