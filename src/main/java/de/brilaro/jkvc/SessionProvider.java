package de.brilaro.jkvc;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * Storage of one store: the field maps by key.
 */
public interface SessionProvider {
	/**
	 * The fields of the key, or null.
	 */
	HashMap<String, Serializable> load(String key);

	void store(String key, HashMap<String, Serializable> fields);

	void delete(String key);

	Collection<String> keys();
}
