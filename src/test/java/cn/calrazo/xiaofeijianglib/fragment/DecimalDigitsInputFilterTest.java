/*
 * Checks the settings input filter with one fraction digit: returning "" rejects the typed
 * characters, and returning null accepts them unchanged, as the InputFilter contract defines.
 */
package cn.calrazo.xiaofeijianglib.fragment;

import static org.junit.Assert.*;

import android.text.SpannedString;

import cn.calrazo.xiaofeijianglib.AppTestBase;

import org.junit.Test;

public class DecimalDigitsInputFilterTest extends AppTestBase {

    @Test
    public void allowsOneFractionDigit() {
        SettingFragment.DecimalDigitsInputFilter f = new SettingFragment.DecimalDigitsInputFilter(1);
        // Typing a second fraction digit after 12.3 is rejected.
        assertEquals("", f.filter("4", 0, 1, new SpannedString("12.3"), 4, 4));
        assertNull(f.filter(".", 0, 1, new SpannedString("12"), 2, 2));
        assertNull(f.filter("2", 0, 1, new SpannedString("1."), 2, 2));
        // Pasting 45 after "1." would give two fraction digits, so the whole insertion is dropped,
        // not just one digit of it.
        assertEquals("", f.filter("45", 0, 2, new SpannedString("1."), 2, 2));
    }
}
