package de.torviria.xsvg.calendar.updater;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * One month laid out as a grid of up to six week rows (1-6) and seven weekday columns (1-7); the
 * first column is the locale's first day of the week.
 */
public class BlockCalendar implements Serializable {
	private static final long serialVersionUID = 1L;

	private Calendar calendar;
	private int year;
	private int month;
	/** column (1-7) of the first day of the month */
	private int firstColumn;
	private int daysInMonth;

	public BlockCalendar(Locale locale) {
		setup(Calendar.getInstance(locale).get(Calendar.YEAR), Calendar.getInstance(locale).get(Calendar.MONTH), locale);
	}

	/**
	 * @param month month from 0
	 */
	public void setup(int year, int month, Locale locale) {
		this.calendar = Calendar.getInstance(locale);
		this.calendar.clear();
		this.calendar.set(year, month, 1);
		this.year = year;
		this.month = month;
		this.daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		this.firstColumn = columnOf(calendar.get(Calendar.DAY_OF_WEEK));
	}

	private int columnOf(int dayOfWeek) {
		return (dayOfWeek - calendar.getFirstDayOfWeek() + 7) % 7 + 1;
	}

	public int getYear() {
		return year;
	}

	/** @return the month from 0 */
	public int getMonth() {
		return month;
	}

	/** @return the {@link Calendar#DAY_OF_WEEK} of the column (1-7) */
	public int getDayOfWeek(int column) {
		return (calendar.getFirstDayOfWeek() + column - 2) % 7 + 1;
	}

	/**
	 * @return the day of month in week row (1-6) and column (1-7); 0 or less for a cell outside
	 *         the month
	 */
	public int getDayOfMonth(int week, int column) {
		int day = (week - 1) * 7 + column - firstColumn + 1;
		return day > daysInMonth ? 0 : day;
	}

	/** @return the week of year of the row (1-6), or 0 if no day of the month lies in it */
	public int getWeekOfYear(int week) {
		int firstDayOfRow = (week - 1) * 7 + 1 - firstColumn + 1;
		int lastDayOfRow = firstDayOfRow + 6;
		if (lastDayOfRow < 1 || firstDayOfRow > daysInMonth || week < 1) {
			return 0;
		}
		Calendar c = (Calendar) calendar.clone();
		c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(firstDayOfRow, daysInMonth)));
		return c.get(Calendar.WEEK_OF_YEAR);
	}
}
