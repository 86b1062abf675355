package de.torviria.xsvg.calendar;

/**
 * Source of the localized texts of a calendar (month and weekday names, captions).
 */
public interface ResourceProvider {
	/** @return the text for the key, or null if there is none */
	String getString(String key);
}
