/*
 * Holds the app's shared settings and live state as Property objects that are read and written
 * through a Context and reached through one static instance. Alert pressure thresholds live in one
 * persisted map with an entry per pressure unit. PressureProperty exposes the low or high entry
 * for the selected unit, and writing it converts the value into every unit. comparePressureAlert
 * checks readings against those thresholds, and incoming tyre readings are folded into the
 * persisted current data set. The static expiry check reads a date from manifest meta-data and
 * needs applicationContext assigned first.
 */
package cn.calrazo.xiaofeijianglib.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;

import cn.calrazo.xiaofeijianglib.R;

import hk.teldato.util.property.CachedFileStorageProperty;
import hk.teldato.util.property.Property;
import hk.teldato.util.property.SharedPreferenceProperty;
import hk.teldato.util.property.SimpleProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class Model {
    private static final String TAG = "Model";
    public static final boolean isUsingDataGenerator = false;
    /**
     * Created once when the class loads and returned by getInstance.
     */
    private static Model instance = new Model();
    public static final String KEY_EXPIRE_DATE = "cn.calrazo.xiaofeijiang.expiredate";
    /**
     * Must be assigned before isExpired, getMetaData or getPackageName run, since each reads it
     * directly.
     */
    public static Context applicationContext;
    public static synchronized Model getInstance(){
        return instance;
    }

    /**
     * Pairs two string resource ids for a status text, with -1 marking an absent id. The
     * no-argument form has both ids absent, so toString gives an empty string.
     */
    public static class TwoStingResource{
        private static final int defaultStatus = R.string.app_name;
        public int res1;
        public int res2;
        public TwoStingResource(){
            res1 = -1;
            res2 = -1;
        }
        public TwoStingResource(int resource){
            res1 = -1;
            res2 = resource;
        }
        public TwoStingResource(int resR1,int resR2){
            res1 = resR1;
            res2 = resR2;
        }
        public static TwoStingResource defaultStatus(){
            return new TwoStingResource(defaultStatus);
        }
        /**
         * True only for the shape defaultStatus builds: no first id, and the app-name resource as
         * the second.
         */
        public boolean isDefaultStatus(){
            return res2 == defaultStatus && res1 == -1;
        }
        /**
         * Adds a separating space only when the first text is present, so an absent res1 yields
         * just the second text.
         */
        public String toString(Context context){
            String str1 = resToStr(context,res1);
            String str2 = resToStr(context,res2);
            str1 = str1.isEmpty() ? str1 : str1 + " ";
            return str1 + str2 ;
        }
        private String resToStr(Context context,int res){
            return res == -1 ? "" : context.getString(res);
        }
    }

    protected Model() {
    }

    public Property<String> pairedDevice = new SharedPreferenceProperty<>("xfj.model.paired", null);

    /**
     * Float.MIN_VALUE as the default marks a value never set, which is what appInitialize tests
     * for.
     */
    private Property<Float> alertHighPressureDeprecated = new SharedPreferenceProperty<>("xfj.model.highpressure", Float.MIN_VALUE);
    private Property<Float> alertLowPressureDeprecated = new SharedPreferenceProperty<>("xfj.model.lowpressure", Float.MIN_VALUE);

    /**
     * Index 1 of each unit's threshold array is the high alert and index 0 the low alert.
     */
    public Property<Double> alertHighPressure = new PressureProperty(1);
    public Property<Double> alertLowPressure = new PressureProperty(0);
    /**
     * Maps each unit to {low, high}, defaulting to 2.0/3.0 for Bar and 29/44 for Psi.
     */
    private Property<HashMap<PressureUnit, Double[]>> alertPressure = new CachedFileStorageProperty<>("xfj.model.alertpressure", defaultAlertPressure());


    public Property<Integer> alertHighTemperature = new SharedPreferenceProperty<>("xfj.model.hightemperature", 68);
    public Property<XFJData.Set> currentDataSet = new CachedFileStorageProperty<XFJData.Set>("xfj.model.currentdataset",null);
    public Property<TwoStingResource> currentStatus = new SimpleProperty<>(new TwoStingResource());
    public Property<Boolean> isSettingShown = new SimpleProperty<>(false);
    /**
     * Stores the enum ordinal, so reordering the PressureUnit constants would change what saved
     * values mean.
     */
    public Property<Integer> pressureUnit = new SharedPreferenceProperty<>("xfj.model.pressureunit", PressureUnit.Bar.ordinal());

    /**
     * Migrates the old thresholds once. If the old high value differs from its default, both old
     * values are copied in, read as the currently selected unit. Both are then reset to defaults
     * so later calls skip this. Only the high value is tested.
     */
    public void appInitialize(Context context){
        if (false == alertHighPressureDeprecated.get(context).equals(alertHighPressureDeprecated.defaultValue())){
            alertHighPressure.set(context, alertHighPressureDeprecated.get(context).doubleValue());
            alertLowPressure.set(context, alertLowPressureDeprecated.get(context).doubleValue());

            alertHighPressureDeprecated.set(context, alertHighPressureDeprecated.defaultValue());
            alertLowPressureDeprecated.set(context, alertLowPressureDeprecated.defaultValue());

        }
    }

    private HashMap<PressureUnit, Double[]> defaultAlertPressure(){
        HashMap<PressureUnit, Double[]> map = new HashMap<>(2);
        map.put(PressureUnit.Bar, new Double[]{2.0, 3.0});
        map.put(PressureUnit.Psi, new Double[]{29.0, 44.0});

        return map;
    }

    /**
     * Bounds returned by getMin and getMax for each unit.
     */
    public static double PRESSURE_LOW_B = 0, PRESSURE_HIGH_B = 8;
    public static double PRESSURE_LOW_P = 0, PRESSURE_HIGH_P = 116;

    public interface _PressureUnit{
        double toUnit(double pressureValue, PressureUnit targetUnit);
        String formatString();
        int inputType();
        double getMin();
        double getMax();
    }

    public enum PressureUnit implements _PressureUnit{
        Bar{
            @Override
            public double toUnit(double pressureValue, PressureUnit targetUnit) {
                if (false == targetUnit.equals(this)) {
                    if (targetUnit.equals(Psi)) {
                        pressureValue = Math.round(pressureValue * 14.5d);
                    }
                }else{
                    pressureValue = Math.round(pressureValue * 10) / 10d;
                }

                return pressureValue;
            }

            @Override
            public String formatString(){
                return "%.1f";
            }

            @Override
            public int inputType() {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }

            @Override
            public String toString() {
                return "Bar";
            }

            @Override
            public double getMax() {
                return PRESSURE_HIGH_B;
            }

            @Override
            public double getMin() {
                return PRESSURE_LOW_B;
            }
        },
        Psi{
            @Override
            public double toUnit(double pressureValue, PressureUnit targetUnit) {
                if (false == targetUnit.equals(this)) {
                    if (targetUnit.equals(Bar)) {
                        pressureValue = Math.round(pressureValue / 1.45f) / 10d;
                    }
                }else{
                    pressureValue = Math.round(pressureValue);
                }

                return pressureValue;
            }

            @Override
            public String formatString(){
                return "%.0f";
            }

            @Override
            public int inputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }

            @Override
            public String toString() {
                return "Psi";
            }

            @Override
            public double getMax() {
                return PRESSURE_HIGH_P;
            }

            @Override
            public double getMin() {
                return PRESSURE_LOW_P;
            }
        },

        ;

        @Override
        public double toUnit(double pressureValue, PressureUnit targetUnit) {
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

    /**
     * Views one slot of the per-unit alert map as a single value in the selected unit. The Bar
     * default for this slot is handed to the superclass, while get and set here never use the
     * superclass's own value.
     */
    private class PressureProperty extends SimpleProperty<Double>{
        final int internalArrayPosition;

        private PressureProperty(int internalArrayPosition) {
            super(defaultAlertPressure().get(PressureUnit.Bar)[internalArrayPosition]);
            this.internalArrayPosition = internalArrayPosition;
        }

        @Override
        public Double get(Context context) {
            // Reads from the array of the unit selected right now, so changing the unit changes
            // which stored value comes back.
            return alertPressure.get(context).get(getPressureUnit(context))[internalArrayPosition];
        }

        @Override
        public void set(Context context, Double value) {
            HashMap<PressureUnit, Double[]> map = alertPressure.get(context);
            Iterator<PressureUnit> iterator = map.keySet().iterator();
            while (iterator.hasNext()){
                PressureUnit unit = iterator.next();
                Double[] thresholds = map.get(unit);
                thresholds[internalArrayPosition] = getPressureUnit(context).toUnit(value.floatValue(), unit);
            }

            alertPressure.set(context, map);
        }
    }

    /**
     * Indexes values() with the stored ordinal.
     */
    public PressureUnit getPressureUnit(Context context){
        return PressureUnit.values()[pressureUnit.get(context)];
    }

    /**
     * The stored default ordinal is Bar's, so this gives Bar.
     */
    public PressureUnit defaultPressureUnit(){
        return PressureUnit.values()[pressureUnit.defaultValue()];
    }

    /**
     * Treats the reading as being in the default unit.
     */
    public int comparePressureAlert(Context context, double value){
        return comparePressureAlert(context, value, defaultPressureUnit());
    }

    /**
     * Converts the reading into the selected unit, then returns 1 above the high alert, -1 below
     * the low alert, and 0 otherwise, including a reading equal to either threshold. For example,
     * 3.5 Bar with Bar selected and thresholds 2.0/3.0 gives 1.
     */
    public int comparePressureAlert(Context context, double value, PressureUnit pressureUnit){
        double convertedPressure = pressureUnit.toUnit(value, getPressureUnit(context));
        return convertedPressure > alertHighPressure.get(context) ? 1
            : convertedPressure < alertLowPressure.get(context) ? -1
            : 0;
    }

    /**
     * Starts an empty set when none is stored, folds the reading in, saves the set back and
     * returns it.
     */
    public XFJData.Set mergeWithCurrentDataSet(Context context, XFJData data){
        XFJData.Set currentDataSet = this.currentDataSet.get(context);

        if (currentDataSet == null){
            currentDataSet = new XFJData.Set();
        }
        currentDataSet.merge(data);
        this.currentDataSet.set(context, currentDataSet);

        return currentDataSet;
    }

    public static double TEMP_HIGH_C = 100, TEMP_LOW_C = 40;
    /**
     * Integer arithmetic: 40 / 5 * 9 + 32 is 104.
     */
    public static double TEMP_HIGH_F = 212, TEMP_LOW_F = 40 / 5 * 9 + 32;

    /**
     * The pressure defaults are Bar values, and PressureProperty.set reads its input in the
     * selected unit, so the defaults are converted into that unit first. With Psi selected, the
     * high default 3.0 becomes 44.
     */
    public void setAlertDefaultValue(Context context){
        alertHighTemperature.set(context, alertHighTemperature.defaultValue());

        alertHighPressure.set(context, defaultPressureUnit().toUnit(alertHighPressure.defaultValue(), this.getPressureUnit(context)));
        alertLowPressure.set(context, defaultPressureUnit().toUnit(alertLowPressure.defaultValue(), this.getPressureUnit(context)));
    }

    /**
     * Expired only when the manifest holds a parseable yyyy/MM/dd date that is before now. No date
     * means not expired, and a malformed date throws.
     */
    public static boolean isExpired() {
        Bundle bundle = getMetaData();
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy/MM/dd");
        String strExpireDate = (String)bundle.getString(KEY_EXPIRE_DATE);
        Date expireDate = null;
        Date now = new java.util.Date();
        if(strExpireDate!=null){
            try {
                expireDate = sdf.parse(strExpireDate);
            } catch (ParseException e) {
                throw new RuntimeException("Invalid expire date format in manifest.");
            }
        }

        // isExpired
        return (expireDate!=null) && (expireDate.before(now));
    }

    /**
     * Returns null when the package lookup fails.
     */
    public static Bundle getMetaData() {
        Bundle bundle = null;
        PackageManager packageManager = applicationContext.getPackageManager();
        String packageName = getPackageName();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            bundle = applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    public static String getPackageName(){
        return applicationContext.getApplicationInfo().packageName;
    }

}
