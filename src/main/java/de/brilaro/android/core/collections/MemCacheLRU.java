package de.brilaro.android.core.collections;

import java.util.Collection;

import org.apache.commons.collections.map.LRUMap;

public class MemCacheLRU<Key, Value extends MemCache.AllocatedObject> extends MemCache<Key, Value> {

	// keys are considered equal if they are equal by equals
	private LRUMap	mCache	= new LRUMap(16384) {
								@Override
								protected boolean isEqualKey(Object key1, Object key2) {
									return key1 == key2 || key1.equals(key2);
								}

								@Override
								protected boolean removeLRU(LinkEntry entry) {
									return false;
								}

								@Override
								protected int hash(Object key) {
									return key.hashCode();
								}
							};

	/**
	 * Creates a new cache with the given name and max amout of allocated
	 * bytesize by the objects within
	 *
	 * @param name
	 *            name to identify the cache in debug outputs
	 * @param maxBytes
	 *            defines the max allowed cache size in bytes
	 */
	public MemCacheLRU(String name, int maxBytes) {
		super(name, maxBytes);
	}

	/**
	 * The first key of an LRUMap is the least recently used one.
	 */
	private Key getLRU() {
		// the least recently used mapping is at the start of the LRUMap
		return (Key) mCache.firstKey();
	}

	private void used(Key key, Value value) {
		mCache.put(key, value);
	}

	/**
	 * LRUMap.get marks the key as most recently used, so every getFromCache refreshes its place in
	 * the eviction order.
	 */
	private Value used(Key key) {
		return (Value) mCache.get(key);
	}

	@Override
	protected Value get(Key key) {
		return used(key);
	}

	@Override
	protected void put(Key key, Value value) {
		used(key, value);
	}

	@Override
	protected Value remove(Key key) {
		return (Value) mCache.remove(key);
	}

	@Override
	protected Key getNextKeyToPurge() {
		return getLRU();
	}

	@Override
	protected void clearContent() {
		// Every value is freed before the map is emptied.
		for (MemCache.AllocatedObject obj : (Collection<MemCache.AllocatedObject>) mCache.values()) {
			obj.free();
		}
		mCache.clear();
	}

}
