/*
 * Supplies calendar texts by key. It looks first in a resource bundle and falls back to the
 * locale's date format symbols for month and weekday names. The bundle is loaded once, on the
 * first getString. A missing bundle is kept as null, so later lookups go to the fallback only.
 */
package de.torviria.xsvg.calendar;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts from a resource bundle. Month ("month.long.0" to "month.short.11") and weekday
 * ("weekday.long.1" to "weekday.short.7", numbered like {@link java.util.Calendar#DAY_OF_WEEK})
 * names the bundle lacks come from the locale's date format symbols.
 */
public class ResourceBundleProvider implements ResourceProvider, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_BUNDLE = "de.torviria.xsvg.calendar.messages.calendar_messages";

	public static ResourceBundleProvider getDefault(Locale locale) {
		return new ResourceBundleProvider(DEFAULT_BUNDLE, locale);
	}

	private final String baseName;
	private final Locale locale;
	/**
	 * Both fields are transient, so after deserialization bundle is null and bundleLoaded is
	 * false, and getBundle loads the bundle again.
	 */
	private transient ResourceBundle bundle;
	private transient boolean bundleLoaded;

	public ResourceBundleProvider(String baseName, Locale locale) {
		this.baseName = baseName;
		this.locale = locale;
	}

	private ResourceBundle getBundle() {
		if (!bundleLoaded) {
			bundleLoaded = true;
			try {
				bundle = ResourceBundle.getBundle(baseName, locale);
			} catch (MissingResourceException e) {
				bundle = null;
			}
		}
		return bundle;
	}

	@Override
	public String getString(String key) {
		ResourceBundle b = getBundle();
		if (b != null && b.containsKey(key)) {
			return b.getString(key);
		}
		return fromDateFormatSymbols(key);
	}

	private String fromDateFormatSymbols(String key) {
		// Only keys with three dot-separated parts qualify. For example, "month.short.11" yields
		// index 11, the last entry of getShortMonths.
		String[] parts = key.split("\\.");
		if (parts.length != 3) {
			return null;
		}
		int index;
		try {
			index = Integer.parseInt(parts[2]);
		} catch (NumberFormatException e) {
			return null;
		}
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
		String[] names;
		if ("month".equals(parts[0])) {
			names = "long".equals(parts[1]) ? symbols.getMonths() : "short".equals(parts[1]) ? symbols.getShortMonths() : null;
		} else if ("weekday".equals(parts[0])) {
			names = "long".equals(parts[1]) ? symbols.getWeekdays() : "short".equals(parts[1]) ? symbols.getShortWeekdays() : null;
		} else {
			names = null;
		}
		// getWeekdays has an empty entry at index 0 and getMonths has one at index 12, so
		// "weekday.long.0" and "month.long.12" give null.
		if (names == null || index < 0 || index >= names.length || names[index].isEmpty()) {
			return null;
		}
		return names[index];
	}
}
