package de.brilaro.core.i18n;

import java.util.Locale;

/**
 * The Class UtilI8N.
 */
public final class UtilI8N {

	private UtilI8N() {
		// utility class
	}

	/**
	 * Gets the locale from string.
	 * 
	 * @param strLocale
	 *            the str locale
	 * @return the locale from string
	 */
	public static Locale getLocaleFromString(String strLocale) {
		// Null input gives null.
		if (strLocale == null) {
			return null;
		}

		strLocale = strLocale.trim();

		// After trimming, "default" in any letter case yields the JVM default locale.
		if (strLocale.toLowerCase().equals("default")) {
			return Locale.getDefault();
		}

		// "de" gives language only, "de_DE" gives language and country. With "de_DE_a_b"
		// everything after the second underscore, "a_b", becomes the variant.
		int idx = strLocale.indexOf('_');

		if (idx == -1) {
			return new Locale(strLocale, "");
		}
		String language = strLocale.substring(0, idx);
		idx++;
		int idx2 = strLocale.indexOf('_', idx);
		if (idx2 == -1) {
			String coutry = strLocale.substring(idx);
			return new Locale(language, coutry);
		} else {
			String country = strLocale.substring(idx, idx2);
			String variant = strLocale.substring(idx2 + 1);
			return new Locale(language, country, variant);
		}
	}

	/**
	 * Gets the country.
	 * 
	 * @param strCountryCode
	 *            the code
	 * @return the country
	 */
	public static CountryCode getCountry(String strCountryCode) {
		// Null gives null. Any other code is resolved by CountryCode.getByCode.
		if (strCountryCode == null) {
			return null;
		}

		return CountryCode.getByCode(strCountryCode);

	}

}
