package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

/**
 * Rule that gives the date of a day (or the first of several consecutive days) in a year.
 */
public interface DayTemplate {
	boolean isValidFor(int year);

	/** Moves the day by the given number of days; offsets add up. */
	void addOffset(int days);

	/**
	 * @param calendar a calendar set to the wanted year
	 * @return a new calendar set to the day in that year, or null if the template is not valid then
	 */
	Calendar getInstance(Calendar calendar);

	int getLength();

	void setLength(int length);

	void setValidityYear(int validityYear);
}
