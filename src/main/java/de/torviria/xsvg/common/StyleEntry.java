/*
 * Pairs a style sheet title, fixed at construction, with a replaceable URI.
 */
package de.torviria.xsvg.common;

import java.io.Serializable;
import java.net.URI;

/** A style sheet title and its URI. */
public class StyleEntry implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private URI value;

	public StyleEntry(String key, URI value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public URI getValue() {
		return value;
	}

	public void setValue(URI value) {
		this.value = value;
	}

	@Override
	public StyleEntry clone() {
		// Builds a new entry with the same key and URI; URI objects are immutable, so setValue on
		// either entry leaves the other unchanged.
		return new StyleEntry(key, value);
	}
}
