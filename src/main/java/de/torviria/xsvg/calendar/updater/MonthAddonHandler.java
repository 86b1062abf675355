package de.torviria.xsvg.calendar.updater;

import java.io.Serializable;

/**
 * Sets a partial updater up for the month that lies a fixed number of months after (or before)
 * the calendar month, crossing year boundaries.
 */
final class MonthAddonHandler implements CalendarSetupHandler, Serializable {
	private static final long serialVersionUID = 1L;

	static MonthAddonHandler getHandler(int monthOffset) {
		return new MonthAddonHandler(monthOffset);
	}

	private final int monthOffset;

	private MonthAddonHandler(int monthOffset) {
		this.monthOffset = monthOffset;
	}

	@Override
	public void setup(int year, int month, AbstractCalendarUpdater updater) {
		int months = year * 12 + month + monthOffset;
		updater.setupCalculatedValues(Math.floorDiv(months, 12), Math.floorMod(months, 12));
	}
}
