package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

/**
 * Type that describes a template for a day or a number of consecutive days on which something happens e.g. the
 * Christian Easter Sunday and the following Easter Monday.
 */
public abstract class AbstractDayTemplate implements DayTemplate {
    /**
     * Integer.MIN_VALUE serves as the sentinel so it cannot clash with a real year.
     */
    public static final int VALID_EVERY_YEAR = Integer.MIN_VALUE;
    private int offset = 0;
    /**
     * The number of consecutive days; one by default.
     */
    private int length = 1;
    private int validityYear = VALID_EVERY_YEAR;

    @Override
    public boolean isValidFor(int year) {
        return this.validityYear == VALID_EVERY_YEAR || this.validityYear == year;
    }

    @Override
    public void addOffset(int days) {
        // Offsets add up over repeated calls instead of replacing each other.
        this.offset += days;
    }

    @Override
    public Calendar getInstance(Calendar calendar) {
        if (!isValidFor(calendar.get(Calendar.YEAR))) {
            // Callers get null for years outside the validity year.
            return null;
        }

        Calendar result = getBaseInstance(calendar);
        // The offset may be negative. Calendar.add rolls over into the month and year.
        result.add(Calendar.DAY_OF_MONTH, this.offset);
        return result;
    }

    protected abstract Calendar getBaseInstance(Calendar calendar);

    @Override
    public int getLength() {
        return this.length;
    }

    @Override
    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public void setValidityYear(int validityYear) {
        this.validityYear = validityYear;
    }
}
