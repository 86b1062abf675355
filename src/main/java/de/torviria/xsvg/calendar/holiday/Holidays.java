package de.torviria.xsvg.calendar.holiday;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The set of holidays and events a calendar shows. Months are counted from 0.
 */
public class Holidays implements Serializable {
	private static final long serialVersionUID = 1L;

	public static Holidays getEmptyHolidays(Locale locale) {
		return new Holidays(locale);
	}

	/** @return the built-in holidays of the locale's country; none for null or an unknown country */
	public static Holidays getBuiltInHolidays(Locale locale) {
		return getBuiltInHolidays(locale, BuildInHolidays.fromLocale(locale));
	}

	public static Holidays getBuiltInHolidays(Locale locale, BuildInHolidays country) {
		Holidays result = new Holidays(locale);
		if (country != null) {
			for (HolidayTemplate template : country.createTemplates()) {
				result.add(template);
			}
		}
		return result;
	}

	private final Locale locale;
	private final List<HolidayTemplate> templates = new ArrayList<HolidayTemplate>();

	public Holidays(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public void add(HolidayTemplate template) {
		templates.add(template);
	}

	public void addAll(Holidays other) {
		templates.addAll(other.templates);
	}

	public void clear() {
		templates.clear();
	}

	private List<HolidayTemplate> getHolidays(int year, int month, int day) {
		List<HolidayTemplate> result = new ArrayList<HolidayTemplate>(2);
		if (day < 1) {
			return result;
		}
		for (HolidayTemplate template : templates) {
			if (template.isOn(year, month, day)) {
				result.add(template);
			}
		}
		return result;
	}

	public boolean hasHolidays(int year, int month, int day) {
		return !getHolidays(year, month, day).isEmpty();
	}

	public String[] getHolidayNames(int year, int month, int day) {
		List<HolidayTemplate> holidays = getHolidays(year, month, day);
		String[] result = new String[holidays.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = holidays.get(i).getName();
		}
		return result;
	}

	public HolidayTemplate.Type[] getHolidayTypes(int year, int month, int day) {
		List<HolidayTemplate> holidays = getHolidays(year, month, day);
		HolidayTemplate.Type[] result = new HolidayTemplate.Type[holidays.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = holidays.get(i).getType();
		}
		return result;
	}

	/** @return the image of the first holiday of the day that has one, or null */
	public String getHolidayImage(int year, int month, int day) {
		for (HolidayTemplate holiday : getHolidays(year, month, day)) {
			if (holiday.getImage() != null) {
				return holiday.getImage();
			}
		}
		return null;
	}

	/** @return true if a public holiday (marked like a Sunday) falls on the day */
	public boolean isWeekendDay(int year, int month, int day) {
		for (HolidayTemplate holiday : getHolidays(year, month, day)) {
			if (holiday.getType() == HolidayTemplate.Type.WEEKEND) {
				return true;
			}
		}
		return false;
	}
}
