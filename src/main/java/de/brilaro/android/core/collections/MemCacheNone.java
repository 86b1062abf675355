/*
 * A cache that stores nothing: every lookup misses, and every update, purge or eviction request is
 * ignored, so getBytes stays at zero.
 */
package de.brilaro.android.core.collections;

public class MemCacheNone<Key, Value extends MemCache.AllocatedObject> extends MemCache<Key, Value> {

	public MemCacheNone(String name, int maxBytes) {
		super(name, maxBytes);
	}

	@Override
	protected Value get(Key key) {
		return null;
	}

	/**
	 * Overridden along with get, and not synchronized, so callers never take the lock that the
	 * base class method takes.
	 */
	@Override
	public Value getFromCache(Key key) {
		return null;
	}

	@Override
	public void updateCache(Key key, Value value) {
	}

	@Override
	protected Key getNextKeyToPurge() {
		return null;
	}

	@Override
	protected void clearContent() {
	}

	@Override
	public void purgeFromCache(Key key) {
	}

	@Override
	protected void put(Key key, Value value) {
	}

	@Override
	protected Value remove(Key key) {
		return null;
	}
}
