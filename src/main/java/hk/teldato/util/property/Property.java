/*
 * Lets callers read and write one setting through a Context, whatever the storage behind it.
 */
package hk.teldato.util.property;

import android.content.Context;

/**
 * A value read and written through a Context, with the value it takes when nothing is stored.
 */
public interface Property<T> {

    T get(Context context);

    void set(Context context, T value);

    T defaultValue();
}
