package de.brilaro.vfs.scaff;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What a service needs to know about a signed in user (e.g. tokens); stored on disk between runs.
 */
public class RSession implements Serializable {
	private final HashMap<String, String> mValues = new HashMap<>();

	public String get(String key) {
		return mValues.get(key);
	}

	public void put(String key, String value) {
		mValues.put(key, value);
	}

}
