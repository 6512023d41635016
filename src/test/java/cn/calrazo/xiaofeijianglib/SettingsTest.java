/*
 * Walks the settings screen through the real activity: a stored pressure frame and a paired device
 * are set before launch, the settings fragment is opened from the main menu, and each setting row
 * is edited through its dialog. Each change is checked in the model, on the setting rows, and in
 * the main screen's pressure text and warning icon. The helpers row, value and enter read the
 * fragment held in settings, so it must be assigned before any of them is used.
 */
package cn.calrazo.xiaofeijianglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.calrazo.xiaofeijianglib.activity.DevicePickerActivity;
import cn.calrazo.xiaofeijianglib.fragment.SettingFragment;
import cn.calrazo.xiaofeijianglib.model.XFJData;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

public class SettingsTest extends SensorAppTestBase {
    SettingFragment settings;

    MenuItem item(int menu, int id) {
        // Inflates the menu into a fresh RoboMenu so that a real MenuItem with the given id can be
        // passed to onOptionsItemSelected.
        RoboMenu m = new RoboMenu(app);
        main.get().getMenuInflater().inflate(menu, m);
        return m.findItem(id);
    }

    View row(int pos) {
        ListView list = (ListView) settings.getView().findViewById(R.id.ListView_Setting);
        // Passing null as the recycled view makes the adapter build a fresh row for that position
        // on every call.
        return list.getAdapter().getView(pos, null, list);
    }

    String value(int pos) {
        return ((TextView) row(pos).findViewById(R.id.TextView_Value)).getText().toString();
    }

    /** Types text (null keeps the one shown) into the row's dialog, presses OK; returns the alert shown then, if any. */
    String enter(int pos, String text) {
        row(pos).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // With null, the value the dialog was opened with is kept.
        if (text != null) ((EditText) shadowOf(edit).getView()).setText(text);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // If OK raised an alert, the latest dialog is no longer the edit dialog, and that alert's
        // message is returned.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == edit ? null : shadowOf(d).getMessage().toString();
    }

    /** On a small screen scrolling recycles rows; the headers 0 and 5 stay grey and take no click, the others never. */
    void scrollOnASmallScreen() {
        ListView list = (ListView) settings.getView().findViewById(R.id.ListView_Setting);
        for (int p = 0; p < list.getCount(); p++) {
            list.setSelection(p);
            // Lays the list out at 480 by 150 pixels, so only a few rows fit and scrolling must
            // reuse row views.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 150);
            for (int i = 0; i < list.getChildCount(); i++) {
                int pos = list.getFirstVisiblePosition() + i;
                View row = list.getChildAt(i);
                // A reused row that last showed a header must drop the grey background and get its
                // click listener back when it is bound to a normal row, and the reverse.
                boolean header = pos == 0 || pos == 5;
                assertEquals("row " + pos, header, row.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) row.getBackground()).getColor() == Color.LTGRAY);
                assertEquals("row " + pos, header, !row.hasOnClickListeners());
            }
        }
    }

    @Test
    public void settingsEditValidateResetSwitchUnitAndGoBack() {
        // The frame gives a front-left pressure of 205 × 1.37 / 100 ≈ 2.81 bar, shown as "2.8".
        // The other tyres have no data and show "0.0".
        model().mergeWithCurrentDataSet(app, XFJData.parse(new byte[]{0x10, (byte) 0xCD, 0x14}));
        model().pairedDevice.set(app, A);
        launch();
        assertEquals("2.8", text(R.id.TextView_Press1));
        assertEquals("0.0", text(R.id.TextView_Press2));
        mainFragment().onOptionsItemSelected(item(R.menu.xfjmain, R.id.action_settings));
        idle();
        FragmentManager fm = main.get().getSupportFragmentManager();
        settings = (SettingFragment) fm.findFragmentByTag("SettingFragment");
        assertEquals("Settings", title());

        String pressureAlert = "Pressure alert must be between 0.0 and 8.0 Bar.";
        // 9 is above the 8.0 bar bound, so an alert is shown and the high threshold keeps its
        // default of 3.0.
        assertEquals(pressureAlert, enter(1, "9"));
        assertEquals(3.0, model().alertHighPressure.get(app), 0);
        // Lowering the high threshold to 2.5 puts the 2.8 reading above it, so the warning icon
        // for tyre 1 appears.
        assertNull(enter(1, "2.5"));
        assertEquals(2.5, model().alertHighPressure.get(app), 0);
        assertEquals(true, shown(R.id.ImageView_Warning1));
        assertNull(enter(2, "1.5"));
        // The low threshold has the same 0.0 to 8.0 range, so 8.5 is rejected.
        assertEquals(pressureAlert, enter(2, "8.5"));
        String tempAlert = "Temperature alert must be between 40 and 100 °C.";
        assertEquals(tempAlert, enter(3, "101"));
        // An empty entry gets the same alert, and the temperature threshold stays at its default
        // of 68.
        assertEquals(tempAlert, enter(3, ""));
        assertEquals(68, (int) model().alertHighTemperature.get(app));
        assertNull(enter(3, "75"));
        assertEquals("2.5", value(1));
        assertEquals("1.5", value(2));
        assertEquals("75", value(3));

        // Row 4 resets the thresholds to 3.0, 2.0 and 68. Pressing OK on the pre-filled value then
        // checks that the dialog writes and reads the number in the same format under any default
        // locale.
        row(4).performClick();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // "3,0" would not parse
        try {
            assertNull(enter(1, null));
        } finally {
            Locale.setDefault(locale);
        }
        scrollOnASmallScreen();
        assertEquals("3.0", value(1));
        assertEquals("2.0", value(2));
        assertEquals("68", value(3));
        // With the high threshold back at 3.0, the 2.8 reading no longer triggers a warning.
        assertEquals(false, shown(R.id.ImageView_Warning1));

        row(7).performClick();
        // Row 7 opens the unit chooser, and item 1 selects Psi.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Psi", value(7));
        // Values are now shown converted: 3.0 bar becomes 44, 2.0 becomes 29, and the 2.81 bar
        // reading becomes 41 psi.
        assertEquals("44", value(1));
        assertEquals("29", value(2));
        assertEquals("41", text(R.id.TextView_Press1));
        assertEquals("Psi", text(R.id.TextView_Press4_Unit));

        row(6).performClick();
        // Only the intent that was started is checked; no result comes back from the picker.
        assertEquals(DevicePickerActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // Back removes the settings fragment and shows the main fragment again. After idle, the
        // title reports that no sensor is connected.
        settings.onOptionsItemSelected(item(R.menu.xfjsetting, R.id.action_back));
        assertNull(fm.findFragmentByTag("SettingFragment"));
        assertEquals(true, mainFragment().isVisible());
        idle();
        assertEquals("sensor disconnected", title());
    }
}
