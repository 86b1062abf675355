package com.brilaro.wdg;

import java.util.Locale;
import java.util.Map;

public interface ITypeface {
	/**
	 * getFamilyName() returns a single name; per-locale variants come from getFamilyNames().
	 */
	String getFamilyName();
	FontStyle getFontStyle();

	/**
	 *
	 * @return an immutable map of all family names for each locale.
	 */
	Map<Locale, String> getFamilyNames();
}
