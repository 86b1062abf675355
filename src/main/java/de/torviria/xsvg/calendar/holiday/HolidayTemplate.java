package de.torviria.xsvg.calendar.holiday;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A named holiday or event of a kind, on the day(s) a {@link DayTemplate} gives, with an optional
 * image reference.
 */
public class HolidayTemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		/** a public holiday, marked like a Sunday */
		WEEKEND,
		/** a holiday not worth showing in month views */
		MINOR,
		/** any other event */
		OTHER,
		/** an event added by the user */
		CUSTOM,
		/** a day marked by an image only */
		IMAGE
	}

	private final String name;
	private final Type type;
	private final DayTemplate day;
	private final String image;

	public HolidayTemplate(String name, Type type, DayTemplate day) {
		this(name, type, day, null);
	}

	public HolidayTemplate(String name, Type type, DayTemplate day, String image) {
		this.name = name;
		this.type = type;
		this.day = day;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public DayTemplate getDayTemplate() {
		return day;
	}

	public String getImage() {
		return image;
	}

	/**
	 * @return true if the holiday falls on the given day of year (month from 0) in that year
	 */
	public boolean isOn(int year, int month, int dayOfMonth) {
		Calendar start = day.getInstance(new GregorianCalendar(year, month, dayOfMonth));
		if (start == null) {
			return false;
		}
		Calendar wanted = new GregorianCalendar(year, month, dayOfMonth);
		for (int i = 0; i < day.getLength(); i++) {
			if (start.get(Calendar.YEAR) == wanted.get(Calendar.YEAR)
					&& start.get(Calendar.DAY_OF_YEAR) == wanted.get(Calendar.DAY_OF_YEAR)) {
				return true;
			}
			start.add(Calendar.DAY_OF_MONTH, 1);
		}
		return false;
	}

	/** @return a template for the same day every year; month from 0 */
	public static DayTemplate fixedDay(final int month, final int dayOfMonth) {
		return new AbstractDayTemplate() {
			@Override
			protected Calendar getBaseInstance(Calendar calendar) {
				return new GregorianCalendar(calendar.get(Calendar.YEAR), month, dayOfMonth);
			}
		};
	}

	/** @return a template for the day the given number of days after (or before) Easter Sunday */
	public static DayTemplate easterSunday(int offset) {
		DayTemplate result = new AbstractDayTemplate() {
			@Override
			protected Calendar getBaseInstance(Calendar calendar) {
				return easterSundayOf(calendar.get(Calendar.YEAR));
			}
		};
		result.addOffset(offset);
		return result;
	}

	/** Gregorian Easter Sunday (anonymous Gregorian algorithm). */
	static Calendar easterSundayOf(int year) {
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int day = ((h + l - 7 * m + 114) % 31) + 1;
		return new GregorianCalendar(year, month - 1, day);
	}
}
