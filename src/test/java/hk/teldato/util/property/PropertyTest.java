/*
 * Checks both Property kinds against the app context. SharedPreferenceProperty values are read
 * back through fresh instances with the same key, and CachedFileStorageProperty values through a
 * fresh instance with the same name. Setting null must drop the stored entry and bring back the
 * default.
 */
package hk.teldato.util.property;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import cn.calrazo.xiaofeijianglib.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;

public class PropertyTest extends AppTestBase {

    @Test
    public void sharedPreferencesPersistPerKeyAndNullRemoves() {
        new SharedPreferenceProperty<>("s", "d").set(app, "v");
        new SharedPreferenceProperty<>("i", 1).set(app, 7);
        new SharedPreferenceProperty<>("f", 0f).set(app, 2.5f);
        // Fresh instances read what earlier ones set, so the values live in the default
        // preferences under each key, not in the object.
        assertEquals("v", new SharedPreferenceProperty<>("s", "d").get(app));
        assertEquals(Integer.valueOf(7), new SharedPreferenceProperty<>("i", 1).get(app));
        assertEquals(Float.valueOf(2.5f), new SharedPreferenceProperty<>("f", 0f).get(app));
        assertEquals("d", new SharedPreferenceProperty<>("absent", "d").get(app));

        new SharedPreferenceProperty<String>("s", "d").set(app, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("s"));
        assertEquals("d", new SharedPreferenceProperty<>("s", "d").get(app));
    }

    @Test
    public void fileStorageSurvivesRestartNullDeletesAndDefaultStaysIntact() {
        HashMap<String, Integer> def = new HashMap<>();
        def.put("a", 1);
        Property<HashMap<String, Integer>> p = new CachedFileStorageProperty<>("map", def);
        p.get(app).put("a", 2);
        // Changing the map that get returned leaves def at 1, so get never hands out the default
        // object itself.
        assertEquals(Integer.valueOf(1), def.get("a"));

        p.set(app, p.get(app));
        // A new instance reads 2, so set stored the map under the name map and not only in p.
        assertEquals(Integer.valueOf(2), new CachedFileStorageProperty<>("map", def).get(app).get("a"));

        p.set(app, null);
        assertFalse(new File(app.getFilesDir(), "map").exists());
        assertEquals(def, p.get(app));
        assertEquals(def, new CachedFileStorageProperty<>("map", def).get(app));
    }
}
