/*
 * Runs the Android BLE manager inside a test service that records events, using Robolectric's
 * Bluetooth shadows. start builds the service and takes its manager, and scanner returns the one
 * registered scan callback. Each test drives scanning, connection, notification and disconnection
 * through shadow callbacks and moves time forward with wait. The shared default ILBLETaskQueue
 * runs one Bluetooth job at a time, and a held job keeps the scan from restarting, so several
 * assertions check when the queue is released.
 */
package hk.teldato.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.calrazo.xiaofeijianglib.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ILAndroidBLEManagerTest extends AppTestBase {
    /**
     * Records scanned addresses, connection states, discovered devices and changed characteristics
     * in lists that the assertions read.
     */
    private RecordingService svc;
    private ILBLEManager m;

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
        // A filtered scan is deferred: no callback is registered until the watchdog runs a second
        // later.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        wait(1000);
        assertTrue(m.isScanning());
        scanner().onLeScan(sensor(A, "SPY-TPMS"), -50, new byte[]{2, 1, 6});
        // The name filter ignores case, so SPY-TPMS matches "spy-tpms". OTHER is dropped and never
        // becomes a known device.
        scanner().onLeScan(sensor(B, "OTHER"), -50, new byte[0]);
        idle();
        assertEquals(Arrays.asList(A), svc.scanned);
        assertNotNull(m.getILBLEDevice(A));
        assertNull(m.getILBLEDevice(B));

        wait(5000);
        // The scan began about a second in, so it stops between five and six seconds later.
        assertTrue(m.isScanning());
        wait(1000);
        assertFalse(m.isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // A job held in the default queue stops the watchdog from restarting the scan; once the
        // job is unlocked, the next check starts it.
        ILBLETaskQueue.getDefaultQueue().submit(B, () -> { });
        wait(3000);
        assertFalse(m.isScanning());
        ILBLETaskQueue.getDefaultQueue().unlock();
        wait(1000);
        assertTrue(m.isScanning());
    }

    @Test
    public void connectionTimeoutSparesAnsweredConnectionsAndFreesTheQueue() {
        start();
        // With the timeout on, a connection that reports connected is kept after six seconds. One
        // that never answers is closed after five seconds, and the queue it held is released.
        m.setTryConnectTimeout(true);
        assertTrue(m.smartConnectDevice(A));
        BluetoothGatt gatt = shadowOf(sensor(A, "SPY-TPMS")).getBluetoothGatts().get(0);
        offerSensorService(gatt);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(A);
        wait(6000);
        assertFalse(((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed());

        assertTrue(m.smartConnectDevice(B)); // B never answers
        // The pending connection holds the queue until the timeout fires.
        assertTrue(ILBLETaskQueue.getDefaultQueue().isWorking());
        wait(5000);
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(shadowOf(sensor(B, "SPY-TPMS")).getBluetoothGatts().get(0))).isClosed());
        assertFalse(ILBLETaskQueue.getDefaultQueue().isWorking());
    }

    @Test
    public void noManagerWithoutBleOrAListedModel() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without the BLE system feature, prepareManager throws with the message
        // BLUETOOTH_NOT_SUPPORTED.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ILBLEManager.prepareManager(app, null));
        assertEquals(ILBLEManager.BLUETOOTH_NOT_SUPPORTED, e.getMessage());
    }

    @Test
    public void connectNotifyFrameAndReconnect() {
        start();
        m.startScan();
        wait(1000);
        BluetoothDevice dev = sensor(A, "SPY-TPMS");
        scanner().onLeScan(dev, -50, new byte[0]);
        // Connecting occupies the queue and stops the scan.
        assertTrue(svc.connectDevice(A));
        List<BluetoothGatt> gatts = shadowOf(dev).getBluetoothGatts();
        assertEquals(1, gatts.size());
        assertTrue(ILBLETaskQueue.getDefaultQueue().isWorking());
        assertFalse(m.isScanning());

        BluetoothGatt gatt = gatts.get(0);
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattCharacteristic ch = offerSensorService(gatt);
        sg.notifyConnection(A);
        // The connection event releases the queue before idle; the service's records are checked
        // only after idle.
        assertFalse(ILBLETaskQueue.getDefaultQueue().isWorking());
        idle();
        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED), svc.states);
        assertEquals(Arrays.asList(A), svc.discovered);

        assertTrue(m.notifyCharacteristic(A, SVC.toString(), CHR.toString(), true));
        // Enabling notification writes ENABLE_NOTIFICATION_VALUE to the characteristic's
        // descriptor, then releases the queue.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sg.getLatestWrittenBytes());
        assertFalse(ILBLETaskQueue.getDefaultQueue().isWorking());
        String missing = "0000FFF9-0000-1000-8000-00805f9b34fb"; // no such characteristic frees the queue
        assertTrue(m.readCharacteristic(A, SVC.toString(), missing));
        assertTrue(m.notifyCharacteristic(A, SVC.toString(), missing, true));
        // With the descriptor removed, the request is still accepted and the queue still ends up
        // free.
        ch.getDescriptors().clear();
        assertTrue(m.notifyCharacteristic(A, SVC.toString(), CHR.toString(), true));
        assertFalse(ILBLETaskQueue.getDefaultQueue().isWorking());

        byte[] frame = {1, 2, 3, 4};
        ch.setValue(frame);
        sg.getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
        // A notification reaches the service as one record that holds both the bytes and the
        // characteristic UUID.
        assertEquals(1, svc.changed.size());
        assertArrayEquals(frame, svc.changed.get(0).value);
        assertEquals(CHR, svc.changed.get(0).getUuid());

        // Once the device no longer counts as connected, the disconnection restarts scanning
        // within three seconds, and rediscovery opens a second GATT.
        ShadowBluetoothManager.reset();
        sg.notifyDisconnection(A);
        wait(3000);
        assertTrue(m.isScanning());
        scanner().onLeScan(dev, -50, new byte[0]);
        assertEquals(2, gatts.size());

        ShadowBluetoothGatt sg2 = Shadow.extract(gatts.get(1));
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // This time the device is registered as connected and then disconnected on purpose with
        // disconnectDevice. Rediscovery does not reconnect it, so the GATT count stays at two.
        shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, dev);
        sg2.notifyConnection(A);
        svc.disconnectDevice(A);
        ShadowBluetoothManager.reset();
        wait(3000);
        scanner().onLeScan(dev, -50, new byte[0]);
        assertEquals(2, gatts.size());
    }
}
