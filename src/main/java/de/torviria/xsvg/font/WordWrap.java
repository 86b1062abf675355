package de.torviria.xsvg.font;

/** Whether a text area breaks long lines at spaces. */
public enum WordWrap {
	WRAP, NOWRAP;

	/** @return NOWRAP for "nowrap", WRAP otherwise */
	public static WordWrap fromString(String value) {
		return "nowrap".equalsIgnoreCase(value == null ? null : value.trim()) ? NOWRAP : WRAP;
	}
}
