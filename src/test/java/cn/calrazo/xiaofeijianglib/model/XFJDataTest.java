/*
 * Checks how three-byte sensor frames decode into XFJData and how XFJData.Set merges them per
 * tyre. As the accepted and rejected frames show, the high nibble of the first byte selects the
 * tyre position and the low nibble the kind of reading. The second byte holds a raw pressure or
 * voltage, and in pressure frames the third byte gives the temperature. The set keeps one entry
 * per position and updates only the fields each incoming frame carries.
 */
package cn.calrazo.xiaofeijianglib.model;

import static org.junit.Assert.*;

import cn.calrazo.xiaofeijianglib.model.Model.PressureUnit;
import cn.calrazo.xiaofeijianglib.model.XFJData.TireInfoType;
import cn.calrazo.xiaofeijianglib.model.XFJData.TirePosition;

import org.junit.Test;

public class XFJDataTest {

    private static XFJData parse(int... b) {
        byte[] bytes = new byte[b.length];
        for (int i = 0; i < b.length; i++) bytes[i] = (byte) b[i];
        return XFJData.parse(bytes);
    }

    @Test
    public void parseReadsFramesAndRejectsBadOnes() {
        XFJData p = parse(0x10, 0xCD, 0x14);
        assertEquals(TirePosition.FrontLeft, p.position);
        assertEquals(TireInfoType.Pressure, p.type);
        // 0xCD is 205, so the pressure is 205 × 1.37 / 100 ≈ 2.81 bar.
        assertEquals(205 * 1.37 / 100, p.pressure, 1e-9);
        assertEquals(-30, p.temperature, 0);

        XFJData v = parse(0x21, 0x64, 0x55);
        assertEquals(TirePosition.FrontRight, v.position);
        assertEquals(TireInfoType.Voltage, v.type);
        // 0x64 is 100, so the voltage is 4 − 100 × 0.0108 = 2.92. A voltage frame leaves the
        // pressure at 0.
        assertEquals(4 - 100 * 0.0108f, v.voltage, 1e-5);
        assertEquals(0, v.pressure, 0);

        XFJData l = parse(0x32, 0x10, 0x55);
        assertEquals(TirePosition.RearLeft, l.position);
        assertEquals(TireInfoType.Leaking, l.type);
        // A leak frame carries a pressure (0x10 is 16, giving about 0.22 bar) but no temperature.
        assertEquals(16 * 1.37 / 100, l.pressure, 1e-9);
        assertEquals(0, l.temperature, 0);

        // Null is returned for a frame shorter than three bytes, for position nibbles 0, 5, 8 or
        // 9, and for reading kind 3.
        assertNull(parse(0x10, 0xCD));
        assertNull(parse(0x00, 0xCD, 0x14));
        assertNull(parse(0x50, 0xCD, 0x14));
        assertNull(parse(0x13, 0xCD, 0x14));
        assertNull(parse(0x90, 0xCD, 0x14));
        assertNull(parse(0x81, 0xCD, 0x14));
    }

    @Test
    public void mergeKeepsWhatTheFrameDoesNotCarry() {
        XFJData.Set set = new XFJData.Set();
        // A pressure frame and a voltage frame for the rear-right tyre fill the same entry.
        set.merge(parse(0x40, 0xCD, 0x14));
        set.merge(parse(0x41, 0x64, 0x55));
        XFJData d = set.getData(TirePosition.RearRight.ordinal());
        assertEquals(205 * 1.37 / 100, d.pressure, 1e-9);
        assertEquals(-30, d.temperature, 0);
        assertEquals(4 - 100 * 0.0108f, d.voltage, 1e-5);

        // The leak frame replaces the pressure but keeps the earlier temperature and voltage.
        set.merge(parse(0x42, 0x10, 0x55));
        d = set.getData(TirePosition.RearRight.ordinal());
        assertEquals(16 * 1.37 / 100, d.pressure, 1e-9);
        assertEquals(-30, d.temperature, 0);
        assertEquals(4 - 100 * 0.0108f, d.voltage, 1e-5);

        // getData hands out a copy, so changing it leaves the set untouched.
        d.pressure = 9;
        assertEquals(16 * 1.37 / 100, set.getData(TirePosition.RearRight.ordinal()).pressure, 1e-9);
        // A position that has received no frames gives null.
        assertNull(set.getData(TirePosition.FrontLeft.ordinal()));
    }

    @Test
    public void pressureConversions() {
        // Results are rounded: bar to one decimal and Psi to a whole number. So 2.5 bar × 14.5 ≈
        // 36.3 becomes 36.
        assertEquals(36, PressureUnit.Bar.toUnit(2.5, PressureUnit.Psi), 0);
        assertEquals(3.0, PressureUnit.Psi.toUnit(44, PressureUnit.Bar), 0);
        assertEquals(2.0, PressureUnit.Psi.toUnit(29, PressureUnit.Bar), 0);
        // Converting to the same unit still rounds, so 2.46 becomes 2.5 and 43.6 becomes 44.
        assertEquals(2.5, PressureUnit.Bar.toUnit(2.46, PressureUnit.Bar), 0);
        assertEquals(44, PressureUnit.Psi.toUnit(43.6, PressureUnit.Psi), 0);
    }
}
