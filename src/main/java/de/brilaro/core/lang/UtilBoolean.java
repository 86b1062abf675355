package de.brilaro.core.lang;

/**
 * Reads booleans from text.
 */
public final class UtilBoolean {
	private UtilBoolean() {
	}

	/**
	 * "true" in any case (trimmed) is true; anything else, and null, false.
	 */
	public static boolean toBoolean(String s) {
		return s != null && s.trim().equalsIgnoreCase("true");
	}
}
