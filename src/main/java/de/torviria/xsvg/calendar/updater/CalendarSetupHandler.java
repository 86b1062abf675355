package de.torviria.xsvg.calendar.updater;

/**
 * Decides which year and month a partial updater shows when the calendar is set up.
 */
public interface CalendarSetupHandler {
	void setup(int year, int month, AbstractCalendarUpdater updater);
}
