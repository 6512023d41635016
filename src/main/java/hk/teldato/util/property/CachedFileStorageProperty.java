/*
 * get resolves the key to a file in the context's files directory and rereads it only when that
 * file differs from the one last cached; otherwise it returns the object kept in memory. set
 * writes through and caches the value, and set(null) clears the cache and deletes the file. Values
 * are stored with Java object serialization, and both methods hold the instance lock.
 */
package hk.teldato.util.property;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Serializable value stored in a file named after the key in the app's files directory, and
 * kept in memory after the first read of that file. An absent or unreadable file gives the
 * default, and setting null deletes the file.
 */
public class CachedFileStorageProperty<T> implements Property<T> {
    private static final String TAG = "CachedFileStorageProperty";

    private final String key;
    private final T defaultValue;
    /**
     * The file the cached value came from; null forces the next get to read from disk.
     */
    private File cachedFile;
    private T cachedValue;

    public CachedFileStorageProperty(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T get(Context context) {
        File file = new File(context.getFilesDir(), key);
        if (!file.equals(cachedFile)) {
            cachedFile = file;
            try {
                // The default is handed out as a copy, so callers that change the value in place
                // leave the default as it is.
                cachedValue = file.exists() ? (T) read(new FileInputStream(file))
                        : defaultValue == null ? null : (T) read(new ByteArrayInputStream(toBytes(defaultValue)));
            } catch (IOException | ClassNotFoundException e) {
                Log.w(TAG, "cannot read " + file, e);
                // Unlike the no-file case, this caches the default object itself, not a copy.
                cachedValue = defaultValue;
            }
        }
        return cachedValue;
    }

    @Override
    public synchronized void set(Context context, T value) {
        File file = new File(context.getFilesDir(), key);
        if (value == null) {
            // The next read finds no file and gives the default.
            cachedFile = null;
            file.delete();
            return;
        }
        // The cache changes before the write, so if the write fails this instance keeps returning
        // the new value while the file keeps the old one.
        cachedFile = file;
        cachedValue = value;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(toBytes(value));
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file, e);
        }
    }

    /**
     * Closing the object stream also closes the file stream that get opened.
     */
    private static Object read(InputStream stream) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(stream)) {
            return in.readObject();
        }
    }

    private static byte[] toBytes(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A value that does not implement Serializable fails this cast with
            // ClassCastException.
            out.writeObject((Serializable) value);
        }
        return bytes.toByteArray();
    }

    @Override
    public T defaultValue() {
        return defaultValue;
    }
}
