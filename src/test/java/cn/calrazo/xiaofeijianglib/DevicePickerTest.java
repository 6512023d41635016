/*
 * Drives DevicePickerActivity through its Bluetooth checks, pairing, unpairing and switching
 * sensors, and reads the device list through the ListView's adapter. Each test either opens the
 * picker directly or follows the main screen's pairing prompt to it; sensor connections are
 * answered through the shadow GATT objects.
 */
package cn.calrazo.xiaofeijianglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.calrazo.xiaofeijianglib.activity.DevicePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class DevicePickerTest extends SensorAppTestBase {
    DevicePickerActivity picker;

    DevicePickerActivity openPicker(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible; idle then runs
        // what it posted.
        picker = Robolectric.buildActivity(DevicePickerActivity.class, intent).setup().get();
        idle();
        return picker;
    }

    int count() {
        return ((ListView) picker.findViewById(R.id.DeviceList)).getAdapter().getCount();
    }

    View row(int i) {
        ListView list = (ListView) picker.findViewById(R.id.DeviceList);
        // A null convertView makes the adapter build a fresh row, so a row must be fetched again
        // after the list changes.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void bluetoothOffAsksForItAndBleMissingIsTold() {
        // With Bluetooth off the picker asks for it, and the negative button closes the picker.
        shadowOf(adapter).setEnabled(false);
        openPicker(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.bluetooth_not_enabled), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(picker.isFinishing());

        // A second picker checks the positive button, which closes it and opens the Bluetooth
        // settings.
        openPicker(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(picker.isFinishing());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(picker).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        // With Bluetooth on but no BLE feature, the picker tells so, and the negative button
        // closes it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        startService();
        openPicker(null);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BLE not supported", shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pairingListsTheSensorConnectsItAndCloses() throws Exception {
        launch();
        // The negative button of the main screen's pairing prompt starts the picker, and that same
        // intent opens it here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        openPicker(shadowOf(main.get()).getNextStartedActivity());
        BluetoothDevice a = sensor(A, "SPY-TPMS");
        advertise(a);
        // Only the SPY-TPMS sensor is listed; the device named OTHER is left out.
        advertise(sensor(B, "OTHER"));
        assertEquals(1, count());
        View row = row(0);
        // A row shows the name, then the address in parentheses on a second line.
        assertEquals("SPY-TPMS\n(" + A + ")", text(row, R.id.Text_DeviceInfo));
        assertEquals("Disconnected", text(row, R.id.Text_DeviceState));
        assertEquals("Pair", text(row, R.id.Button_Pair));

        row.findViewById(R.id.Button_Pair).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // The cancel button is hidden at first and appears after 5 seconds without an answer,
        // while the picker stays open.
        View cancel = progress.findViewById(R.id.Button_ConnectionCancel);
        assertEquals(View.GONE, cancel.getVisibility());
        wait(5000);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertFalse(picker.isFinishing());

        // Once the sensor accepts, the picker closes, its address is stored as the paired device
        // and the service has it connected.
        accept(a);
        assertTrue(picker.isFinishing());
        assertEquals(A, model().pairedDevice.get(app));
        assertTrue(service.haveDeviceConnected());
    }

    @Test
    public void unpairForgetsAndDisconnects() throws Exception {
        // A connected paired sensor is listed as Connected with an Unpair button.
        BluetoothGatt gatt = launchConnected();
        openPicker(null);
        assertEquals(1, count());
        View row = row(0);
        assertEquals("Connected", text(row, R.id.Text_DeviceState));
        assertEquals("Unpair", text(row, R.id.Button_Pair));
        // Unpairing clears the stored address, disconnects the connection and removes the row, but
        // leaves the picker open.
        row.findViewById(R.id.Button_Pair).performClick();
        idle();
        assertNull(model().pairedDevice.get(app));
        assertFalse(((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected());
        assertFalse(service.haveDeviceConnected());
        assertEquals(0, count());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void pairingAnotherSensorWaitsUntilTheFirstDisconnects() throws Exception {
        BluetoothGatt gatt = launchConnected();
        openPicker(null);
        BluetoothDevice b = sensor(B, "SPY-TPMS");
        advertise(b);
        assertEquals(2, count());
        assertEquals("Connected", text(row(0), R.id.Text_DeviceState));
        row(1).findViewById(R.id.Button_Pair).performClick();
        // B is not connected at once; only after the looper runs, when A's connection is closed,
        // is one connection to B opened.
        assertTrue(shadowOf(b).getBluetoothGatts().isEmpty());
        idle();
        assertFalse(((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected());
        assertEquals(1, shadowOf(b).getBluetoothGatts().size());
        // B does not answer at first: the deferred connect is spent, and B is taken when seen again
        BluetoothGatt first = shadowOf(b).getBluetoothGatts().get(0);
        ((ShadowBluetoothGatt) Shadow.extract(first)).getGattCallback()
                .onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // The failure does not open a second connection on its own; the next advertisement of B
        // does.
        assertEquals(1, shadowOf(b).getBluetoothGatts().size());
        advertise(b);
        assertEquals(2, shadowOf(b).getBluetoothGatts().size());
        // B then becomes the paired device and the picker closes.
        accept(b);
        assertTrue(picker.isFinishing());
        assertEquals(B, model().pairedDevice.get(app));
    }
}
