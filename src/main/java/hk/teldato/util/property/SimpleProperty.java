/*
 * Keeps the value in a field and ignores the Context in both get and set.
 */
package hk.teldato.util.property;

import android.content.Context;

/**
 * Holds its value in memory only, starting from the default.
 */
public class SimpleProperty<T> implements Property<T> {

    private final T defaultValue;
    private T value;

    public SimpleProperty(T defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public T get(Context context) {
        return value;
    }

    @Override
    public void set(Context context, T value) {
        // null is kept as given; it does not restore the default.
        this.value = value;
    }

    @Override
    public T defaultValue() {
        return defaultValue;
    }
}
