/*
 * Checks the main screen and the service's notification against sensor frames, disconnects, the
 * demo expiry, the data generator and the stop broadcast. The four id arrays list the views of the
 * four tires in one order, and the test subscribes itself to the bus to count DataUpdate events.
 */
package cn.calrazo.xiaofeijianglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.calrazo.xiaofeijianglib.activity.DevicePickerActivity;
import cn.calrazo.xiaofeijianglib.activity.XFJMainActivity;
import cn.calrazo.xiaofeijianglib.fragment.MainFragment;
import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.model.XFJData;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends SensorAppTestBase {
    /**
     * Index i names the same tire in all four arrays; the titles below show that index 1 is front
     * right, 2 rear left and 3 rear right.
     */
    static final int[] PRESS = {R.id.TextView_Press1, R.id.TextView_Press2, R.id.TextView_Press3, R.id.TextView_Press4};
    static final int[] TEMP = {R.id.TextView_Temp1, R.id.TextView_Temp2, R.id.TextView_Temp3, R.id.TextView_Temp4};
    static final int[] WARN = {R.id.ImageView_Warning1, R.id.ImageView_Warning2, R.id.ImageView_Warning3, R.id.ImageView_Warning4};
    static final int[] TIRE = {R.id.ImageView_Tire1, R.id.ImageView_Tire2, R.id.ImageView_Tire3, R.id.ImageView_Tire4};

    /**
     * Counted by onData, which the bus calls only after register(this).
     */
    int frames;

    @Subscribe
    public void onData(XFJBus.DataUpdate e) {
        frames++;
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    String notificationText() {
        // contentView is a RemoteViews, so it is inflated into real views to read its text.
        View v = notification().contentView.apply(app, null);
        return ((TextView) v.findViewById(R.id.notif_content)).getText().toString();
    }

    @Test
    public void startShowsZerosAndStatusAndAsksForPairing() {
        // Before any sensor every tire reads zero, the notification has a clock-time prefix and
        // does not vibrate, and with no paired device the pairing prompt appears, whose negative
        // button opens the picker.
        launch();
        for (int i = 0; i < 4; i++) {
            assertEquals("0.0", text(PRESS[i]));
            assertEquals("0°C", text(TEMP[i]));
            assertFalse(shown(WARN[i]) || shown(TIRE[i]));
        }
        assertEquals("Bar", text(R.id.TextView_Press1_Unit));
        assertEquals("sensor disconnected", title());
        assertTrue(notificationText().matches("\\d\\d:\\d\\d - sensor disconnected"));
        assertNull(notification().vibrate);

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_pairdevice_title), shadowOf(d).getTitle());
        assertEquals(app.getString(R.string.no_pairdevice_msg), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DevicePickerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void framesReachTheirTireAndTheStatus() throws Exception {
        BluetoothGatt gatt = launchConnected();
        assertEquals("Tire Pressure Monitor", title());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A frame for tire 1 within limits shows its values with no warning and keeps the normal
        // title.
        frame(gatt, 0x10, 0xCD, 0x14);
        assertEquals("2.8", text(PRESS[0]));
        assertEquals("-30°C", text(TEMP[0]));
        assertFalse(shown(WARN[0]) || shown(TIRE[0]));
        assertEquals("Tire Pressure Monitor", title());

        frame(gatt, 0x20, 0xD2, 0x78); // 2.9 Bar, 70 °C
        assertEquals("2.9", text(PRESS[1]));
        assertEquals("70°C", text(TEMP[1]));
        // High temperature lights the tire image, not the warning icon; the title names the tire
        // and the problem, and the notification vibrates.
        assertTrue(!shown(WARN[1]) && shown(TIRE[1]));
        assertEquals("Front right high temperature", title());
        assertArrayEquals(new long[]{50, 50, 50, 50}, notification().vibrate);

        frame(gatt, 0x30, 0x64, 0x46); // 1.4 Bar, 20 °C
        assertEquals("1.4", text(PRESS[2]));
        assertTrue(shown(WARN[2]));
        assertEquals("Rear left low pressure", title());

        // A new frame for the same tire replaces its values, and the title follows the latest
        // alert.
        frame(gatt, 0x20, 0xFF, 0x32); // 3.5 Bar, 0 °C
        assertTrue(shown(WARN[1]));
        assertEquals("Front right high pressure", title());

        // This frame lights the rear right tire image with a zero pressure and a low-voltage alert
        // in both title and notification.
        frame(gatt, 0x41, 0x10, 0x55);
        assertTrue(shown(TIRE[3]));
        assertEquals("0.0", text(PRESS[3]));
        assertEquals("Rear right low voltage", title());
        assertTrue(notificationText().endsWith(" - Rear right low voltage"));

        // The unit is stored by the enum's ordinal and applies to the next frame's text and unit
        // label.
        model().pressureUnit.set(app, Model.PressureUnit.Psi.ordinal());
        frame(gatt, 0x10, 0xCD, 0x14); // 41 Psi, within 29..44
        assertEquals("41", text(PRESS[0]));
        assertEquals("Psi", text(R.id.TextView_Press1_Unit));
        assertFalse(shown(WARN[0]));
        // A normal frame for tire 1 does not reset the title; it still names the front right
        // alert, one of those the other tires still hold.
        assertEquals("Front right high pressure", title());
    }

    @Test
    public void disconnectOffersResetAndTheSensorIsReconnected() throws Exception {
        BluetoothGatt gatt = launchConnected();
        frame(gatt, 0x10, 0xCD, 0x14);
        // The short wait lets the options menu be built; its reset item is then read from the
        // fragment by reflection and stays hidden while connected.
        wait(100);
        MenuItem reset = (MenuItem) field(MainFragment.class, "btnReset").get(mainFragment());
        assertFalse(reset.isVisible());

        // A drop shows the disconnected status; reset appears, and choosing it clears the stored
        // data set, zeros the screen and hides itself.
        drop(gatt);
        assertEquals("sensor disconnected", title());
        assertTrue(notificationText().endsWith(" - sensor disconnected"));
        assertTrue(reset.isVisible());
        mainFragment().onOptionsItemSelected(reset);
        assertNull(model().currentDataSet.get(app));
        assertEquals("0.0", text(PRESS[0]));
        assertEquals("0°C", text(TEMP[0]));
        assertFalse(reset.isVisible());

        // A new advertisement reconnects the same sensor without the picker, and a drop with no
        // frames since the reset keeps reset hidden.
        advertise(gatt.getDevice());
        gatt = accept(gatt.getDevice());
        assertEquals("Tire Pressure Monitor", title());
        drop(gatt);
        assertFalse(reset.isVisible());
    }

    @Test
    public void sensorEventsBeforeTheMenuLeaveResetToIt() throws Exception {
        model().mergeWithCurrentDataSet(app, XFJData.parse(new byte[]{0x10, (byte) 0xCD, 0x14}));
        model().pairedDevice.set(app, A);
        service = startService();
        main = Robolectric.buildActivity(XFJMainActivity.class).create().start();
        // Posted after start but before resume, while the menu is not yet built; the reset item
        // still shows once the screen is visible.
        XFJBus.getInstance().post(new XFJBus.DeviceConnected());
        XFJBus.getInstance().post(new XFJBus.DeviceDisconnected());
        main.resume().visible();
        wait(100);
        assertTrue(((MenuItem) field(MainFragment.class, "btnReset").get(mainFragment())).isVisible());
    }

    @Test
    public void rejectedFramesChangeNothing() throws Exception {
        BluetoothGatt gatt = launchConnected();
        // This frame is stored first; then a frame one byte short and a frame led by 0x50 must
        // change neither the stored set nor the screen.
        frame(gatt, 0x20, 0xFF, 0x78);
        List<XFJData> stored = new ArrayList<>(model().currentDataSet.get(app).getAllValues());
        frame(gatt, 0x10, 0xCD);
        frame(gatt, 0x50, 0xCD, 0x14);
        assertEquals(stored, new ArrayList<>(model().currentDataSet.get(app).getAllValues()));
        assertEquals("0.0", text(PRESS[0]));
        assertEquals("Front right high temperature", title());

        main.recreate(); // the stored set meets a new main screen
        idle();
        // The new screen draws tire 2's alerts from the stored set and none for tire 1.
        assertFalse(shown(WARN[0]) || shown(TIRE[0]));
        assertTrue(shown(WARN[1]) && shown(TIRE[1]));
    }

    @Test
    public void demoExpiresOnlyAfterTheDate() throws Exception {
        // The expiry date is read from the package meta-data under Model.KEY_EXPIRE_DATE; the
        // paired address keeps the pairing prompt away.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString(Model.KEY_EXPIRE_DATE, "2999/01/01");
        model().pairedDevice.set(app, A);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        meta.putString(Model.KEY_EXPIRE_DATE, "2000/01/01");
        // With a past date, the check on resume shows a dialog that cannot be cancelled, and its
        // neutral button closes the screen.
        main.pause().resume();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Demo expired", shadowOf(d).getMessage());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void generatorFeedsFramesUntilStopped() {
        launch();
        XFJBus.getInstance().register(this);
        // The generator posts a frame at once and another after 3 seconds, each for a different
        // tire, as the two filled slots show.
        XFJData.Generator.getInstance().start(main.get());
        idle();
        assertEquals(1, frames);
        assertEquals(1, model().currentDataSet.get(app).getAllValues().size());
        wait(3000);
        assertEquals(2, frames);
        int slots = 0;
        for (int id : PRESS) slots += text(id).equals("0.0") ? 0 : 1;
        assertEquals(2, slots);
        XFJData.Generator.getInstance().stop();
        wait(3000);
        // Counted one period after stop, so the check covers only frames later than that.
        int last = frames;
        wait(9000);
        assertEquals(last, frames);
    }

    @Test
    public void stopBroadcastStopsTheServiceOnlyInTheBackground() {
        assertTrue(XFJApplication.isIsAppBackground());
        launch();
        assertFalse(XFJApplication.isIsAppBackground());
        // While the screen is started, the stop broadcast leaves the service running.
        app.sendBroadcast(new Intent("BROADCAST_STOP_NOTIFICATION"));
        idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Once the screen is stopped, the same broadcast makes the service stop itself, leave the
        // foreground and remove its notification.
        main.pause().stop();
        assertTrue(XFJApplication.isIsAppBackground());
        app.sendBroadcast(new Intent("BROADCAST_STOP_NOTIFICATION"));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification());
    }

    @Test
    public void notificationOpensTheMainScreenAndIsRedrawnOnConfigurationChange() {
        launch();
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(XFJMainActivity.class.getName(), tap.getComponent().getClassName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        assertNull(notification());
        // A configuration change makes the service post the notification again with the current
        // status.
        service.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertNotNull(notification());
        assertTrue(notificationText().endsWith(" - sensor disconnected"));
    }
}
