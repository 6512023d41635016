/*
 * get reads the raw preference map so any stored type comes back, and set picks the typed put by
 * the value's runtime class.
 */
package hk.teldato.util.property;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A String, Integer or Float kept in the app's default shared preferences under a key. An absent
 * key gives the default, and setting null removes the key.
 */
public class SharedPreferenceProperty<T> implements Property<T> {

    private final String key;
    private final T defaultValue;

    public SharedPreferenceProperty(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(Context context) {
        Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
        // The cast is unchecked, so a stored value of another type than T fails only where the
        // caller uses it.
        return value == null ? defaultValue : (T) value;
    }

    @Override
    public void set(Context context, T value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as Long or Boolean, is saved as its toString text, so get then
            // returns a String.
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public T defaultValue() {
        return defaultValue;
    }
}
