package de.torviria.xsvg.calendar.updater;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Updates the calendar elements whose 'cal' value starts with its prefix.
 */
public interface PartialCalendarUpdater {
	/** @return the prefix of the ids handled; null handles every id */
	String getPrefix();

	/** Sets the year and month (from 0) of the calendar; the updater may shift it. */
	void setup(int year, int month);

	/** Computes the values shown for the (already shifted) year and month. */
	void setupCalculatedValues(int year, int month);

	/** Fills the element for the id, with the prefix removed. */
	void update(Element element, String id);

	/** @return the day a click area with the id (prefix removed) stands for, or null */
	Date getClickDay(String id);
}
