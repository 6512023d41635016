/*
 * Drives the real app end to end for tests that need a sensor: launch starts the service and
 * builds the main activity, and advertise, accept, frame and drop then act out the sensor's side
 * of the Bluetooth link through Robolectric's adapter and GATT shadows. The service and main
 * fields are set by launch and read by every view helper, so launch must run before text, shown,
 * title or mainFragment. A typical test calls launchConnected, sends data with frame, and ends the
 * link with drop.
 */
package cn.calrazo.xiaofeijianglib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.TextView;

import cn.calrazo.xiaofeijianglib.activity.XFJMainActivity;
import cn.calrazo.xiaofeijianglib.fragment.MainFragment;
import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.service.XFJService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.List;

/** Plays the host and the SPY-TPMS sensor around the real app. */
public abstract class SensorAppTestBase extends AppTestBase {
    /**
     * Null until launch assigns it.
     */
    protected XFJService service;
    protected ActivityController<XFJMainActivity> main;

    protected Model model() {
        return Model.getInstance();
    }

    protected XFJMainActivity launch() {
        service = startService();
        main = Robolectric.buildActivity(XFJMainActivity.class).setup();
        idle();
        return main.get();
    }

    /** A restart with sensor A paired: the service looks for it, it advertises and connects. */
    protected BluetoothGatt launchConnected() {
        // The pairing is stored before launch, so the service already sees it when it starts.
        model().pairedDevice.set(app, A);
        launch();
        BluetoothDevice d = sensor(A, "SPY-TPMS");
        advertise(d);
        return accept(d);
    }

    MainFragment mainFragment() {
        // findFragmentByTag returns null if no fragment was added under the tag "MainFragment".
        return (MainFragment) main.get().getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return main.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    String title() {
        return main.get().getActionBar().getTitle().toString();
    }

    /** The watchdog starts a scan more than 1 s after the last stop; then d is seen. */
    void advertise(BluetoothDevice d) {
        // Polls in one-second steps until a scan callback is registered; the cap of ten steps
        // keeps a scan that never starts from hanging the test.
        for (int i = 0; i < 10 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            wait(1000);
        }
        // Reports d with an RSSI of -60 and an empty advertisement record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(d, -60, new byte[0]);
        idle();
    }

    /** The sensor takes the connection the manager opened and offers FFF0/FFF4. */
    BluetoothGatt accept(BluetoothDevice d) {
        List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        // Takes the newest GATT opened to d, so after a reconnect the fresh connection is used
        // rather than the first one.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The services are offered before the connection event, so they already exist when the app
        // reacts to being connected.
        offerSensorService(gatt);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(d.getAddress());
        idle();
        return gatt;
    }

    void frame(BluetoothGatt gatt, int... bytes) {
        // Each int is narrowed to a byte, so values from 128 to 255, such as 0xCD, become negative
        // bytes with the same bit pattern.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothGattCharacteristic ch = gatt.getService(SVC).getCharacteristic(CHR);
        // The value is set on the characteristic, and the app's own GATT callback is then called
        // directly, as it would be for a notification from the sensor.
        ch.setValue(value);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
    }

    /** The sensor goes out of range. */
    void drop(BluetoothGatt gatt) {
        // Clears the shadow manager's record of connected devices before the disconnection is
        // reported, so the device no longer counts as connected when the app reacts.
        ShadowBluetoothManager.reset();
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(gatt.getDevice().getAddress());
        idle();
    }
}
