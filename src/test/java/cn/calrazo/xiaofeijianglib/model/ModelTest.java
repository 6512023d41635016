/*
 * Exercises the Model singleton's alert settings, which are stored in the app's default shared
 * preferences. It covers thresholds read back in the chosen pressure unit, comparing readings
 * given in bar, a one-time migration of legacy keys, reset to defaults, expiry taken from manifest
 * metadata, and status texts built from two string resources.
 */
package cn.calrazo.xiaofeijianglib.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cn.calrazo.xiaofeijianglib.AppTestBase;
import cn.calrazo.xiaofeijianglib.R;
import cn.calrazo.xiaofeijianglib.model.Model.PressureUnit;
import cn.calrazo.xiaofeijianglib.model.Model.TwoStingResource;

import org.junit.Test;

public class ModelTest extends AppTestBase {

    @Test
    public void thresholdsFollowUnitAndBoundsAreInclusive() {
        Model m = Model.getInstance();
        m.alertHighPressure.set(app, 2.5);
        m.pressureUnit.set(app, PressureUnit.Psi.ordinal());
        // The threshold is stored as 2.5 bar and read back in Psi: 2.5 × 14.5 ≈ 36.3, shown as 36.
        // The low threshold, at its default of 2.0 bar, reads as 29.
        assertEquals(36, m.alertHighPressure.get(app), 0);
        assertEquals(29, m.alertLowPressure.get(app), 0);

        // The result is 0 inside the inclusive range from low to high, 1 above it and -1 below it.
        // Readings are compared in bar even though the display unit is Psi.
        assertEquals(0, m.comparePressureAlert(app, 2.5));
        assertEquals(0, m.comparePressureAlert(app, 2.0));
        assertEquals(1, m.comparePressureAlert(app, 2.6));
        assertEquals(-1, m.comparePressureAlert(app, 1.9));
    }

    @Test
    public void legacyThresholdsMigrateOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // appInitialize takes over values stored under the legacy keys, and leaves those keys
        // holding Float.MIN_VALUE.
        prefs.edit().putFloat("xfj.model.highpressure", 3.5f).putFloat("xfj.model.lowpressure", 1.5f).commit();
        Model m = Model.getInstance();
        m.appInitialize(app);
        assertEquals(3.5, m.alertHighPressure.get(app), 0);
        assertEquals(1.5, m.alertLowPressure.get(app), 0);
        assertEquals(Float.MIN_VALUE, prefs.getFloat("xfj.model.highpressure", 0), 0);
        assertEquals(Float.MIN_VALUE, prefs.getFloat("xfj.model.lowpressure", 0), 0);

        // A second appInitialize does not migrate again, so the newer value of 4.0 survives.
        m.alertHighPressure.set(app, 4.0);
        m.appInitialize(app);
        assertEquals(4.0, m.alertHighPressure.get(app), 0);
    }

    @Test
    public void resetRestoresDefaultsInEitherUnit() {
        Model m = Model.getInstance();
        m.alertHighPressure.set(app, 5.0);
        m.alertLowPressure.set(app, 1.0);
        m.alertHighTemperature.set(app, 90);
        m.setAlertDefaultValue(app);
        assertEquals(3.0, m.alertHighPressure.get(app), 0);
        assertEquals(2.0, m.alertLowPressure.get(app), 0);
        assertEquals(Integer.valueOf(68), m.alertHighTemperature.get(app));

        m.pressureUnit.set(app, PressureUnit.Psi.ordinal());
        m.alertHighPressure.set(app, 80.0);
        m.alertLowPressure.set(app, 10.0);
        m.setAlertDefaultValue(app);
        // In Psi, the reset stores values that read back as 44 and 29, which are 3.0 and 2.0 bar
        // converted to psi.
        assertEquals(44, m.alertHighPressure.get(app), 0);
        assertEquals(29, m.alertLowPressure.get(app), 0);
    }

    @Test
    public void olderCopyResetsToTheSameDefaults() throws Exception {
        // The constructor of the other Model class is not accessible, so reflection builds an
        // instance; its reset must restore the same bar defaults.
        java.lang.reflect.Constructor<cn.calrazo.xiaofeijiang.model.Model> c =
                cn.calrazo.xiaofeijiang.model.Model.class.getDeclaredConstructor();
        c.setAccessible(true);
        cn.calrazo.xiaofeijiang.model.Model m = c.newInstance();
        m.alertHighPressure.set(app, 5.0);
        m.alertLowPressure.set(app, 1.0);
        m.setAlertDefaultValue(app);
        assertEquals(3.0, m.alertHighPressure.get(app), 0);
        assertEquals(2.0, m.alertLowPressure.get(app), 0);
    }

    @Test
    public void expiryFollowsManifestDate() {
        assertFalse(Model.isExpired());
        // The package's metadata bundle is changed in place, so isExpired sees each new value at
        // once. The finally block removes the key so other tests are unaffected.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        try {
            meta.putString(Model.KEY_EXPIRE_DATE, "2000/01/01");
            assertTrue(Model.isExpired());
            meta.putString(Model.KEY_EXPIRE_DATE, "2999/01/01");
            assertFalse(Model.isExpired());
            meta.putString(Model.KEY_EXPIRE_DATE, "soon");
            // A value that cannot be parsed surfaces as a RuntimeException, rather than counting
            // as either expired or not expired.
            assertThrows(RuntimeException.class, Model::isExpired);
        } finally {
            meta.remove(Model.KEY_EXPIRE_DATE);
        }
    }

    @Test
    public void statusText() {
        assertEquals("Front left high pressure",
                new TwoStingResource(R.string.A, R.string.tire_high_pressure).toString(app));
        assertEquals("Tire Pressure Monitor", TwoStingResource.defaultStatus().toString(app));
        assertTrue(TwoStingResource.defaultStatus().isDefaultStatus());
        assertFalse(new TwoStingResource(R.string.A, R.string.app_name).isDefaultStatus());
        // With no resources given, toString returns an empty string instead of throwing.
        assertEquals("", new TwoStingResource().toString(app));
    }
}
