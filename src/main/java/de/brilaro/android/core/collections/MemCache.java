package de.brilaro.android.core.collections;

import java.util.HashMap;

/**
 * Simple generic memory cache
 * 
 * 
 * @param <Key>
 *            Type of the key - the key itself will not count to the total
 *            cache size
 * @param <Value>
 *            value has an Allocated object, so we can add the size on our own
 */
public abstract class MemCache<Key, Value extends MemCache.AllocatedObject> {

	protected int					mMaxCache;				// max cache size in bytes

	protected int					mCurrentCacheSize;		// how much byets are allocated so far

	protected String			mName;

	private static final boolean	DEBUG				= false;

	protected int				mEntries;

	protected HashMap<Key, Integer>	mSizeTracker	= new HashMap<Key, Integer>();

	/**
	 * Creates a new cache with the given name and max amout of allocated
	 * bytesize by the objects within
	 * 
	 * @param name
	 *            name to identify the cache in debug outputs
	 * @param maxBytes
	 *            defines the max allowed cache size in bytes
	 */
	public MemCache(String name, int maxBytes) {
		mMaxCache = maxBytes;
		mName = name;
	}

	/**
	 * Retrieve the object from the cache if available.
	 * 
	 * @param key
	 * @return the cached object or null if not available
	 */
	public synchronized Value getFromCache(Key key) {
		return get(key);
	}

	protected abstract Value get(Key key);

	/**
	 * Add a new object to the cache, possibly removes other objects to make
	 * room. If an object for the same key is already in the cache, this one
	 * will be purged and replaced with the added one
	 * 
	 * @param key
	 * @param value
	 */
	public synchronized void updateCache(Key key, Value value) {
		// The size is read once, before any purging, so the same number is added here and later
		// subtracted when this key is purged.
		int valueSize = 0;
		valueSize += value.getSize();
		// The old entry for this key is dropped first so its bytes are released before ensureBytes
		// runs; otherwise the replaced value would be counted twice and could force needless
		// evictions.
		purgeFromCache(key);
		ensureBytes(valueSize);
		mCurrentCacheSize += valueSize;
		mSizeTracker.put(key, valueSize);
		put(key, value);
		mEntries++;
	}

	protected abstract void put(Key key, Value value);

	/**
	 * Purge the entry from the cache if available, without any alert if not
	 * available or if it failed
	 * 
	 * @param key
	 */
	public synchronized void purgeFromCache(Key key) {
		Value value = get(key);
		if (value == null) {
			return;
		}

		// Every key that get() finds must have a size recorded by updateCache, because the removed
		// Integer is unboxed here.
		int size = mSizeTracker.remove(key);
		mCurrentCacheSize -= size;
		remove(key);

		value.free();
		mEntries--;
	}

	protected abstract Value remove(Key key);

	private synchronized void ensureBytes(int valueSize) {
		// Evicts until the new value fits, e.g. max 100, current 80, value 30 evicts until current
		// is 70 or less. A value of mMaxCache bytes or more evicts nothing and pushes the total
		// over the limit.
		while (((mCurrentCacheSize + valueSize) > mMaxCache) && (valueSize < mMaxCache)) {
			purgeFromCache(getNextKeyToPurge());
		}
	}

	protected abstract Key getNextKeyToPurge();

	/**
	 * Clear the cache by purging all items
	 */
	public synchronized void clear() {
		// Values are freed by the subclass in clearContent; the counters are simply reset rather
		// than adjusted per entry.
		mSizeTracker.clear();
		clearContent();
		mCurrentCacheSize = 0;
		mEntries = 0;
	}

	protected abstract void clearContent();

	public synchronized void destroy() {
		clear();
	}

	/**
	 * Stuff which implement this interface can be added into the cache and be
	 * asked fo how many bytes the filled cache is allocated
	 */
	public interface AllocatedObject {
		public int getSize();

		public void free();
	}

	public int getBytes() {
		return mCurrentCacheSize;
	}

}
