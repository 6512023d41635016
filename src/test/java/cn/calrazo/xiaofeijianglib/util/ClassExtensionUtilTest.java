/*
 * Checks reflective construction in ClassExtensionUtil. newInstance calls a static newInstance
 * factory whose parameters fit the arguments, getInstance does the same with a static getInstance
 * factory, and instantiate uses a public constructor; each throws IllegalAccessException when
 * nothing fits. A suffix set under the manifest metadata key makes getClass replace a class with
 * the same-named class plus that suffix when such a class exists, and instantiate and createIntent
 * use the replacement.
 */
package cn.calrazo.xiaofeijianglib.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.calrazo.xiaofeijianglib.AppTestBase;

import org.junit.Test;

public class ClassExtensionUtilTest extends AppTestBase {

    public static class Foo {
        public final String v;
        public Foo(String v) { this.v = v; }
        public Foo(String v, int n) { this.v = v + n; }
        public static Foo newInstance(String s) { return new Foo("s" + s); }
        public static Foo newInstance(Integer i) { return new Foo("i" + i); }
        public static Foo newInstance(String s, long n) { return new Foo("l" + s + n); }
        public static Foo getInstance(String s, Integer i) { return new Foo("g" + s + i); }
    }

    public static class FooExt extends Foo {
        public FooExt() { super("ext"); }
    }

    public static class Frag extends Fragment {
    }

    @Test
    public void factoryAndConstructorRules() throws Exception {
        assertSame(Foo.class, ClassExtensionUtil.getClass(Foo.class));
        assertEquals("sa", ClassExtensionUtil.newInstance(Foo.class, "a").v);
        assertEquals("i3", ClassExtensionUtil.newInstance(Foo.class, 3).v);
        // A null argument fits any reference parameter, so getInstance(String, Integer) is chosen,
        // and string concatenation prints the null as "null".
        assertEquals("ganull", ClassExtensionUtil.getInstance(Foo.class, "a", null).v);
        // No factory takes a Double, so the lookup fails instead of converting the value.
        assertThrows(IllegalAccessException.class, () -> ClassExtensionUtil.newInstance(Foo.class, 1.5));
        // Arguments must match the parameter order, so (Integer, String) finds nothing.
        assertThrows(IllegalAccessException.class, () -> ClassExtensionUtil.getInstance(Foo.class, 3, "a"));
        // Frag declares no factory, yet a Frag is still returned.
        assertTrue(ClassExtensionUtil.newInstance(Frag.class, "x") instanceof Frag);
        assertEquals("b", ClassExtensionUtil.instantiate(Foo.class, "b").v);
        assertEquals("la2", ClassExtensionUtil.newInstance(Foo.class, "a", 2L).v); // primitive parameters take boxed arguments
        assertEquals("c3", ClassExtensionUtil.instantiate(Foo.class, "c", 3).v);
        // Foo has no constructor that takes only an int.
        assertThrows(IllegalAccessException.class, () -> ClassExtensionUtil.instantiate(Foo.class, 2));
    }

    @Test
    public void suffixFromManifestPicksExtensionClass() throws Exception {
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // The suffix is set on the live metadata bundle, and the finally block overwrites it after
        // the test.
        meta.putString("hk.teldato.classextension", "Ext");
        try {
            assertSame(FooExt.class, ClassExtensionUtil.getClass(Foo.class));
            // No class named FragExt exists, so getClass keeps Frag.
            assertSame(Frag.class, ClassExtensionUtil.getClass(Frag.class));
            // FooExt, which replaces Foo, is built with its no-argument constructor, so v is
            // "ext".
            assertEquals("ext", ClassExtensionUtil.instantiate(Foo.class).v);
            assertEquals(FooExt.class.getName(),
                    ClassExtensionUtil.createIntent(app, Foo.class).getComponent().getClassName());
        } finally {
            meta.putString("hk.teldato.classextension", "");
        }
    }
}
