/*
 * Maps a locale's country to a built-in list of public holidays. createTemplates builds new
 * HolidayTemplate objects on each call, and Holidays.getBuiltInHolidays copies them into a new
 * Holidays.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Countries whose public holidays are built in.
 */
public enum BuildInHolidays {
	GERMANY("DE");

	/** @return the holidays of the locale's country, or null if none are built in */
	public static BuildInHolidays fromLocale(Locale locale) {
		// The match is exact on Locale.getCountry, so a locale without a country returns null,
		// just as a null locale does.
		if (locale != null) {
			for (BuildInHolidays country : values()) {
				if (country.countryCode.equals(locale.getCountry())) {
					return country;
				}
			}
		}
		return null;
	}

	private final String countryCode;

	BuildInHolidays(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * New DayTemplate objects are built on every call, so an addOffset on one result does not
	 * shift the days of later results.
	 */
	List<HolidayTemplate> createTemplates() {
		List<HolidayTemplate> result = new ArrayList<HolidayTemplate>();
		switch (this) {
			case GERMANY:
				result.add(new HolidayTemplate("Neujahr", HolidayTemplate.Type.WEEKEND, HolidayTemplate.fixedDay(Calendar.JANUARY, 1)));
				// Offsets count days from Easter Sunday. In 2024 Easter falls on March 31, so -2
				// gives March 29, 39 gives May 9 and 50 gives May 20.
				result.add(new HolidayTemplate("Karfreitag", HolidayTemplate.Type.WEEKEND, HolidayTemplate.easterSunday(-2)));
				// MINOR rather than WEEKEND, so Holidays.isWeekendDay does not count this day.
				result.add(new HolidayTemplate("Ostersonntag", HolidayTemplate.Type.MINOR, HolidayTemplate.easterSunday(0)));
				result.add(new HolidayTemplate("Ostermontag", HolidayTemplate.Type.WEEKEND, HolidayTemplate.easterSunday(1)));
				result.add(new HolidayTemplate("Tag der Arbeit", HolidayTemplate.Type.WEEKEND, HolidayTemplate.fixedDay(Calendar.MAY, 1)));
				result.add(new HolidayTemplate("Christi Himmelfahrt", HolidayTemplate.Type.WEEKEND, HolidayTemplate.easterSunday(39)));
				result.add(new HolidayTemplate("Pfingstmontag", HolidayTemplate.Type.WEEKEND, HolidayTemplate.easterSunday(50)));
				result.add(new HolidayTemplate("Tag der Deutschen Einheit", HolidayTemplate.Type.WEEKEND, HolidayTemplate.fixedDay(Calendar.OCTOBER, 3)));
				result.add(new HolidayTemplate("1. Weihnachtstag", HolidayTemplate.Type.WEEKEND, HolidayTemplate.fixedDay(Calendar.DECEMBER, 25)));
				result.add(new HolidayTemplate("2. Weihnachtstag", HolidayTemplate.Type.WEEKEND, HolidayTemplate.fixedDay(Calendar.DECEMBER, 26)));
				break;
			default:
				break;
		}
		return result;
	}
}
