/*
 * Keeps one process-wide map from store name to SessionProvider, guarded by the class lock.
 * Registering a name again replaces its provider, but sessions made earlier keep the old one.
 * createSession falls back to an in-memory provider, so every session it returns has a provider.
 */
package de.brilaro.jkvc;

import java.util.HashMap;
import java.util.Map;

import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import org.slf4j.LoggerFactory;

/**
 * The stores by name. A store used without a registered provider is kept in memory.
 */
public final class SessionManager {
	private static final Map<String, SessionProvider> sProviders = new HashMap<>();

	private SessionManager() {
	}

	public static synchronized boolean hasSessionProvider(String name) {
		return sProviders.containsKey(name);
	}

	public static synchronized void registerSessionProvider(String name, SessionProvider provider) {
		sProviders.put(name, provider);
	}

	public static Session createSession(String name) {
		SessionProvider p;
		synchronized (SessionManager.class) {
			p = sProviders.get(name);
			if (p == null) {
				LoggerFactory.getLogger(SessionManager.class).warn("no provider for store {}, keeping it in memory", name);
				// register calls back into the synchronized registerSessionProvider on the same
				// class lock. The lock is reentrant, so this does not block, and the map is read
				// again to get the new provider.
				new MemSessionProviderBuilder().register(name);
				p = sProviders.get(name);
			}
		}
		return new Session(p);
	}
}
