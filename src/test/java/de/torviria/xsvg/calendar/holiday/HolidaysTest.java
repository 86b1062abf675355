/*
 * Checks Holidays in two ways: German built-in movable feasts derived from Easter, holiday types
 * and which days count as weekend days; and a custom template with a validity year, stacked
 * offsets, a length and an image.
 */
package de.torviria.xsvg.calendar.holiday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class HolidaysTest {

    @Test
    public void movableFeastsFollowEasterAndPublicHolidaysCountAsWeekend() {
        Holidays holidays = Holidays.getBuiltInHolidays(Locale.GERMANY);
        // Easter Sunday 2024 is 31 March, 2025 is 20 April
        assertArrayEquals(new String[] { "Karfreitag" }, holidays.getHolidayNames(2024, Calendar.MARCH, 29));
        // Good Friday is Easter minus 2 days (29 March 2024). Whit Monday is Easter plus 50 days:
        // 20 April plus 50 days is 9 June 2025.
        assertArrayEquals(new String[] { "Pfingstmontag" }, holidays.getHolidayNames(2025, Calendar.JUNE, 9));
        // Easter Sunday itself is entered as MINOR.
        assertArrayEquals(new HolidayTemplate.Type[] { HolidayTemplate.Type.MINOR },
                holidays.getHolidayTypes(2025, Calendar.APRIL, 20));
        // Easter Monday counts as a weekend day, while Easter Sunday, the MINOR entry, is not
        // reported as one.
        assertTrue(holidays.isWeekendDay(2025, Calendar.APRIL, 21));
        assertFalse(holidays.isWeekendDay(2025, Calendar.APRIL, 20));
        assertFalse(holidays.hasHolidays(2025, Calendar.APRIL, 22));
        // A null locale yields holidays with no entries, not even on 1 January.
        assertFalse(Holidays.getBuiltInHolidays(null).hasHolidays(2025, Calendar.JANUARY, 1));
    }

    @Test
    public void templatesKeepTheirValidityYearOffsetsAndLength() {
        DayTemplate fair = HolidayTemplate.fixedDay(Calendar.MAY, 30);
        // The two offsets add up: 30 May plus 2 days moves the start to 1 June.
        fair.addOffset(1);
        fair.addOffset(1);
        // Length 3 covers 1 to 3 June, so 4 June has no holiday.
        fair.setLength(3);
        // Only 2026 matches, so the same dates in 2027 have no holiday.
        fair.setValidityYear(2026);
        Holidays holidays = Holidays.getEmptyHolidays(Locale.GERMANY);
        holidays.add(new HolidayTemplate("Messe", HolidayTemplate.Type.OTHER, fair, "fair.png?v=1"));

        assertFalse(holidays.hasHolidays(2026, Calendar.MAY, 31));
        assertTrue(holidays.hasHolidays(2026, Calendar.JUNE, 1));
        assertTrue(holidays.hasHolidays(2026, Calendar.JUNE, 3));
        assertFalse(holidays.hasHolidays(2026, Calendar.JUNE, 4));
        assertFalse(holidays.hasHolidays(2027, Calendar.JUNE, 1));
        // The image string comes back as it was given, query part included.
        assertTrue("fair.png?v=1".equals(holidays.getHolidayImage(2026, Calendar.JUNE, 2)));
        assertNull(holidays.getHolidayImage(2026, Calendar.JUNE, 4));
    }
}
