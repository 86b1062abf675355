/*
 * Picks the MemCache implementation that matches the requested MemCacheType and passes the name
 * and byte limit through to it unchanged.
 */
package de.brilaro.android.core.collections;

public class MemCacheFactory {

	public static enum		MemCacheType {
		NONE, LRU, FIFO;
	}

	public static <Key, Value extends MemCache.AllocatedObject> MemCache<Key, Value> createMemCache(MemCacheType type,
			String name, int maxCache) {
		switch (type) {
			case NONE:
				return new MemCacheNone<Key, Value>(name, maxCache);
			case LRU:
				return new MemCacheLRU<Key, Value>(name, maxCache);
			case FIFO:
				return new MemCacheFIFO<Key, Value>(name, maxCache);
			// Reached only if a constant is added to MemCacheType without a matching case here.
			default:
				throw new RuntimeException("type is unkown");
		}
	}

}
