/*
 * Registers a SessionProvider whose field maps live in a HashMap owned by that provider. The data
 * lasts only as long as the provider is registered and referenced. Calling register again for the
 * same name replaces the store with an empty one.
 */
package de.brilaro.jkvc.mem;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;

/**
 * Registers a store that lives in memory only.
 */
public class MemSessionProviderBuilder {

	public void register(String name) {
		SessionManager.registerSessionProvider(name, new SessionProvider() {
			private final Map<String, HashMap<String, Serializable>> mValues = new HashMap<>();

			@Override
			public HashMap<String, Serializable> load(String key) {
				return mValues.get(key);
			}

			@Override
			public void store(String key, HashMap<String, Serializable> fields) {
				// The map is kept as given, without a copy, and load returns that same map.
				// Session.put and Session.merge always pass a fresh map.
				mValues.put(key, fields);
			}

			@Override
			public void delete(String key) {
				mValues.remove(key);
			}

			@Override
			public Collection<String> keys() {
				// Returns the live key view. Session.removeAll copies it before deleting, which
				// avoids a ConcurrentModificationException.
				return mValues.keySet();
			}
		});
	}
}
