/*
 * Holds app-wide settings and state in one instance. Each value is a Property read and written
 * with a Context, backed by shared preferences, cached file storage or memory only. Pressure
 * thresholds live in alertPressure as a two-slot array per PressureUnit (low at 0, high at 1).
 * alertHighPressure and alertLowPressure read the slot of the current unit and write converted
 * values into every slot. comparePressureAlert uses the PressureUnit conversions to test a reading
 * against those thresholds. appInitialize moves thresholds out of the older float preferences. The
 * static helpers read manifest metadata through applicationContext.
 */
package cn.calrazo.xiaofeijiang.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;

import cn.calrazo.xiaofeijiang.R;
import cn.calrazo.xiaofeijianglib.model.XFJData;

import hk.teldato.util.property.CachedFileStorageProperty;
import hk.teldato.util.property.Property;
import hk.teldato.util.property.SharedPreferenceProperty;
import hk.teldato.util.property.SimpleProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Model {
    // Manifest metadata key whose value isExpired parses as a yyyy/MM/dd date.
    public static final String KEY_EXPIRE_DATE = "cn.calrazo.xiaofeijiang.expiredate";

    private static final String TAG = "Model";
    // Must be set before getMetaData, getPackageName or isExpired run; otherwise they throw
    // NullPointerException.
    public static Context applicationContext = null;
    public final static boolean isUsingDataGenerator = false;

    // Created when the class loads; getInstance only returns it.
    private static Model instance = new Model();
    public static synchronized Model getInstance() {
        return instance;
    }

    public Property<String> pairedDevice =
            new SharedPreferenceProperty<>("xfj.model.paired", null);

    // Older float keys. The Float.MIN_VALUE default tells appInitialize that nothing is left to
    // migrate.
    private Property<Float> alertHighPressureDeprecated =
            new SharedPreferenceProperty<>("xfj.model.highpressure", Float.MIN_VALUE);
    private Property<Float> alertLowPressureDeprecated =
            new SharedPreferenceProperty<>("xfj.model.lowpressure", Float.MIN_VALUE);


    public Property<Double> alertHighPressure = new PressureProperty(1);
    public Property<Double> alertLowPressure = new PressureProperty(0);

    // Maps each unit to {low, high}; defaultAlertPressure supplies the starting values.
    private Property<HashMap<PressureUnit, Double[]>> alertPressure =
            new CachedFileStorageProperty<>("xfj.model.alertpressure", defaultAlertPressure());

    public Property<Integer> alertHighTemperature =
            new SharedPreferenceProperty<>("xfj.model.hightemperature", 68);

    public Property<XFJData.Set> currentDataSet =
            new CachedFileStorageProperty<>("xfj.model.currentdataset", null);

    // Memory-only values that start fresh on each process start.
    public Property<TwoStingResource> currentStatus =
            new SimpleProperty<>(new TwoStingResource());


    public Property<Boolean> isSettingShown = new SimpleProperty<>(false);

    // Stored as the PressureUnit ordinal, so the default Bar is 0.
    public Property<Integer> pressureUnit =
            new SharedPreferenceProperty<>("xfj.model.pressureunit", PressureUnit.Bar.ordinal());

    public void appInitialize(Context context) {
        // migrate data
        if (!alertHighPressureDeprecated.get(context).equals(alertHighPressureDeprecated.defaultValue())) {
            alertHighPressure.set(context, alertHighPressureDeprecated.get(context).doubleValue());
            alertLowPressure.set(context, alertLowPressureDeprecated.get(context).doubleValue());

            alertHighPressureDeprecated.set(context, alertHighPressureDeprecated.defaultValue());
            alertLowPressureDeprecated.set(context, alertLowPressureDeprecated.defaultValue());
        }
    }

    private HashMap<PressureUnit, Double[]> defaultAlertPressure() {
        HashMap<PressureUnit, Double[]> map = new HashMap<PressureUnit, Double[]>(2);
        // The Psi pairs follow from Bar times 14.5: 2 gives 29, and 3 gives 43.5, which rounds to
        // 44.
        map.put(PressureUnit.Bar, new Double[] { 2d, 3d });
        map.put(PressureUnit.Psi, new Double[] { 29d, 44d });
        return map;
    }

    // Does not use its own SimpleProperty value. Reads and writes go to the slot at
    // internalArrayPosition in alertPressure; the default value is the Bar default of that slot.
    private class PressureProperty extends SimpleProperty<Double> {
        final int internalArrayPosition;

        private PressureProperty(int internalArrayPosition) {
            // Uses the Bar default of its slot as the default value: 3.0 for high and 2.0 for low.
            super(defaultAlertPressure().get(PressureUnit.Bar)[internalArrayPosition]);
            this.internalArrayPosition = internalArrayPosition;
        }

        @Override
        public Double get(Context context) {
            // Picks the current unit's array; for example, Psi and slot 1 give 44 by default.
            return alertPressure.get(context).get(getPressureUnit(context))[internalArrayPosition];
        }

        @Override
        public void set(Context context, Double value) {
            HashMap<PressureUnit, Double[]> map = alertPressure.get(context);
            // Writes a converted value into every unit's array. With Bar current, setting high to
            // 2.5 stores 2.5 for Bar and round(36.25) = 36 for Psi, and the changed map is then
            // saved back.
            for (PressureUnit unit : map.keySet()) {
                Double[] thresholds = map.get(unit);
                thresholds[internalArrayPosition] = getPressureUnit(context).toUnit(value.floatValue(), unit);
            }
            alertPressure.set(context, map);
        }
    }

    public interface _PressureUnit {
        double toUnit(double value, PressureUnit unit);
        String formatString();
        int inputType();
    }

    public enum PressureUnit implements _PressureUnit {
        Bar {
            @Override
            public double toUnit(double value, PressureUnit unit) {
                // Bar to Bar rounds to one decimal; Bar to Psi multiplies by 14.5 and rounds to a
                // whole number.
                if (unit.equals(this)) return Math.round(value * 10d) / 10d;
                else if (unit.equals(Psi)) return Math.round(value * 14.5d);
                else return value;
            }

            @Override
            public String formatString() {
                return "%.1f";
            }

            @Override
            public String toString() {
                return "Bar";
            }

            @Override
            public int inputType() {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
        },
        Psi {
            // Psi to Psi rounds to a whole number. For example, 44 to Bar is 44 / 1.45 ≈ 30.3,
            // rounded to 30, which gives 3.0.
            @Override
            public double toUnit(double value, PressureUnit unit) {
                if (unit.equals(this)) return Math.round(value);
                // divide by 14.5 and keep one decimal place
                else if (unit.equals(Bar)) return Math.round(value / 1.45f) / 10d;
                else return value;
            }

            @Override
            public String formatString() {
                return "%.0f";
            }

            @Override
            public String toString() {
                return "Psi";
            }

            @Override
            public int inputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }
        };

        /**
         * Bar and Psi both override these, so these bodies are not used by either constant.
         */
        @Override
        public double toUnit(double value, PressureUnit unit) {
            return 0d;
        }

        @Override
        public String formatString() {
            return null;
        }

        @Override
        public int inputType() {
            return 0;
        }
    }

    public PressureUnit getPressureUnit(Context c) {
        // The stored ordinal indexes values(), so it must be 0 or 1.
        return PressureUnit.values()[pressureUnit.get(c)];
    }

    public PressureUnit defaultPressureUnit() {
        // Always the preference default, Bar, whatever the user has chosen.
        return PressureUnit.values()[pressureUnit.defaultValue()];
    }

    public int comparePressureAlert(Context context, double pressure) {
        // Treats the reading as Bar, the default unit.
        return comparePressureAlert(context, pressure, defaultPressureUnit());
    }

    public int comparePressureAlert(Context context, double pressure, PressureUnit unit) {
        // Converts the reading into the user's unit, then returns 1 above high, -1 below low, else
        // 0. For example, 3.5 Bar with Psi chosen gives 50.75, which rounds to 51; 51 > 44 returns
        // 1.
        double convertedPressure = unit.toUnit(pressure, getPressureUnit(context));
        return convertedPressure > alertHighPressure.get(context) ? 1 : (convertedPressure < alertLowPressure.get(context) ? -1 : 0);
    }

    public XFJData.Set mergeWithCurrentDataSet(Context c, XFJData data) {
        XFJData.Set set = currentDataSet.get(c);
        // With nothing stored yet, the data merges into a new empty set, which is then saved.
        if (set == null) {
            set = new XFJData.Set();
        }
        set.merge(data);
        currentDataSet.set(c, set);
        return set;
    }


    public void setAlertDefaultValue(Context context) {
        alertHighTemperature.set(context, alertHighTemperature.defaultValue());
        // Defaults are Bar values converted into the current unit, because set expects that unit;
        // with Psi, 3.0 becomes 44.
        alertHighPressure.set(context, defaultPressureUnit().toUnit(alertHighPressure.defaultValue(), getPressureUnit(context)));
        alertLowPressure.set(context, defaultPressureUnit().toUnit(alertLowPressure.defaultValue(), getPressureUnit(context)));
    }


    // Private, so instance is the only Model.
    private Model() {}

    // Holds a pair of string resource ids, where -1 marks an absent part.
    public static class TwoStingResource {
        public int res1 = -1;
        public int res2 = -1;

        private static final int defaultStatus = R.string.app_name;
        public TwoStingResource() {}
        public TwoStingResource(int res2) {
            this.res2 = res2;
        }
        public TwoStingResource(int res1, int res2) {
            this.res1 = res1;
            this.res2 = res2;
        }
        public static TwoStingResource defaultStatus() {
            return new TwoStingResource(defaultStatus);
        }
        public boolean isDefaultStatus() {
            // True only when res2 is app_name and res1 is absent.
            return res2 == defaultStatus && res1 == -1;
        }
        public String toString(Context context) {
            String s1 = resToStr(context, res1);
            String s2 = resToStr(context, res2);
            // The space is added only when the first part is present, so res1 = -1 yields just the
            // second string.
            if (!s1.isEmpty()) s1 += " ";
            return s1 + s2;
        }
        private String resToStr(Context context, int res) {
            return res == -1 ? "" : context.getString(res);
        }
    }

    public static boolean isExpired() {
        Date expireDate = null;
        Bundle bundle = getMetaData();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        try {
            String expireDateInManifest = bundle.getString(KEY_EXPIRE_DATE);
            // A missing key leaves expireDate null, so the app counts as not expired.
            if (expireDateInManifest != null)
                expireDate = dateFormat.parse(expireDateInManifest);
        } catch (ParseException e) {
            throw new RuntimeException("Invalid expire date format in manifest.");
        }
        // Expired once the current time is past the parsed date, which is midnight at the start of
        // that day.
        return expireDate != null && expireDate.before(new Date());
    }

    public static Bundle getMetaData() {
        PackageManager packageManager = applicationContext.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // A failed lookup is logged, and the method returns null.
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationInfo == null ? null : applicationInfo.metaData;
    }

    public static String getPackageName() {
        return applicationContext.getApplicationInfo().packageName;
    }
}
