package de.torviria.xsvg.font;

/** CSS overflow of a text area: HIDDEN clips the lines to the area. */
public enum Overflow {
	VISIBLE, HIDDEN;

	/** @return the value for a CSS value, VISIBLE for an unknown one */
	public static Overflow fromString(String value) {
		return "hidden".equalsIgnoreCase(value == null ? null : value.trim()) ? HIDDEN : VISIBLE;
	}
}
