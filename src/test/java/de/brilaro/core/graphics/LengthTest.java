/*
 * Checks that a length parsed from a millimetre string converts to tenths of a millimetre,
 * hundredths of a millimetre and points, and that asking for pixels throws.
 */
package de.brilaro.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LengthTest {

    @Test
    public void millimetresAreScaledToTheOtherUnits() {
        Length length = Length.parseLength("25.4mm");
        assertEquals(254, length.getAs(Length.UnitLength.TenthsOfAMillimeter), 1e-9);
        assertEquals(2540, length.getAs(Length.UnitLength.HundredthsOfAMillimeter), 1e-9);
        // 25.4 mm is one inch, and an inch holds 72 typographic points.
        assertEquals(72, length.getAs(Length.UnitLength.Point), 1e-9);
        // pixels need a density that a length does not carry
        assertThrows(RuntimeException.class, () -> length.getAs(Length.UnitLength.Pixel));
    }
}
