/*
 * Each test's @Before first resets the static singletons by reflection, then turns the shadow
 * adapter on and declares the BLE feature. Subclasses use startService to create XFJService and
 * make bindService hand out its binder, idle and wait to run the main looper, and sensor and
 * offerSensorService to build a named remote device and the GATT service it exposes.
 */
package cn.calrazo.xiaofeijianglib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.service.XFJService;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import com.squareup.otto.ThreadEnforcer;

import hk.teldato.ble.ILBLEManager;
import hk.teldato.ble.ILBLETaskQueue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Does Android's part for the tests: a device with Bluetooth on and the BLE feature, and the
 * real XFJService created and handed to bindService. Robolectric keeps static fields between
 * tests, so the process-wide singletons start fresh in every test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Two sensor addresses that differ only in the last byte.
     */
    protected static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";
    /**
     * SVC holds CHR, and CHR carries a CCC descriptor; offerSensorService builds them in that
     * shape.
     */
    protected static final UUID SVC = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHR = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb");
    protected static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected Application app;
    protected BluetoothAdapter adapter;

    @Before
    public void setUpDevice() throws Exception {
        // Runs before anything else touches the application, so no state from an earlier test is
        // visible.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Android's creation of the service that the application started, bound as the activities ask. */
    protected XFJService startService() {
        // create() runs onCreate; the binder from onBind is then returned by the shadow for every
        // bindService to this component, so all bindings reach this one instance.
        XFJService service = Robolectric.buildService(XFJService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XFJService.class), service.onBind(null));
        return service;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Unlike idle, this advances the clock by ms and runs what falls due, so wait(5000) releases a
     * post delayed by 5 seconds.
     */
    protected static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected BluetoothDevice sensor(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        // This name is what scans report and what the picker's rows show.
        shadowOf(d).setName(name);
        return d;
    }

    /** The sensor offers FFF0 with its notifying FFF4 on the connection, and counts as connected. */
    protected BluetoothGattCharacteristic offerSensorService(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService svc = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(ch);
        // Discovery on this connection finds the service, and enabling notification on the
        // characteristic is allowed.
        sg.addDiscoverableService(svc);
        sg.allowCharacteristicNotification(ch);
        // Also registers the device with the BluetoothManager shadow as connected over GATT.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
        return ch;
    }

    public static void resetStatics() throws Exception {
        // Restores the manager's statics to the values a fresh process has, with a new empty scan
        // map.
        setStatic(ILBLEManager.class, "mContext", null);
        setStatic(ILBLEManager.class, "instance", null);
        setStatic(ILBLEManager.class, "mBluetoothAdapter", null);
        setStatic(ILBLEManager.class, "mBluetoothManager", null);
        setStatic(ILBLEManager.class, "mIsScanning", false);
        setStatic(ILBLEManager.class, "mHasConnectionTimeout", false);
        setStatic(ILBLEManager.class, "mScannedDevices", new HashMap<>());
        ILBLETaskQueue queue = ILBLETaskQueue.getDefaultQueue();
        ((List<?>) field(ILBLETaskQueue.class, "jobs").get(queue)).clear();
        field(ILBLETaskQueue.class, "locked").set(queue, false);
        // New bus and model instances are made through their declared constructors, with the bus
        // enforcing the main thread as Otto's ThreadEnforcer.MAIN does.
        Constructor<XFJBus> bus = XFJBus.class.getDeclaredConstructor(ThreadEnforcer.class);
        bus.setAccessible(true);
        setStatic(XFJBus.class, "instance", bus.newInstance(ThreadEnforcer.MAIN));
        Constructor<Model> model = Model.class.getDeclaredConstructor();
        model.setAccessible(true);
        setStatic(Model.class, "instance", model.newInstance());
        // Dropping the static instance makes the next getInstance build one for this test's
        // application, without receivers from earlier tests.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Otherwise activities started in earlier tests would keep isIsAppBackground false.
        setStatic(XFJApplication.class, "startedActivities", 0);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The null receiver works because the field is static.
        field(type, name).set(null, value);
    }

    public static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField only finds fields declared by this exact class, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
