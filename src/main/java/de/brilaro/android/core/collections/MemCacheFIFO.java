package de.brilaro.android.core.collections;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Entries are kept in a list in insertion order, so lookups and removals are linear scans.
 */
public class MemCacheFIFO<Key, Value extends MemCache.AllocatedObject> extends MemCache<Key, Value> {

	private class CEntry {
		Key		key;
		Value	value;
	}

	private LinkedList<CEntry>	mCache	= new LinkedList<CEntry>();

	/**
	 * Creates a new cache with the given name and max amout of allocated
	 * bytesize by the objects within
	 * 
	 * @param name
	 *            name to identify the cache in debug outputs
	 * @param maxCache
	 *            defines the max allowed cache size in bytes
	 */
	public MemCacheFIFO(String name, int maxCache) {
		super(name, maxCache);
	}

	@Override
	protected Value get(Key key) {
		for (CEntry entry : mCache) {
			// Identity is checked before equals, so stored keys must never be null.
			if ((entry.key == key) || (entry.key.equals(key))) {
				return entry.value;
			}
		}
		return null;
	}

	@Override
	protected void put(Key key, Value value) {
		CEntry entry = new CEntry();
		entry.key = key;
		entry.value = value;
		mCache.add(entry);
	}

	@Override
	protected Value remove(Key key) {
		Iterator<CEntry> iter = mCache.iterator();
		CEntry entry;
		while (iter.hasNext()) {
			entry = iter.next();
			// A match needs the same instance, or equal hash codes together with equals.
			if ((entry.key == key) || (entry.key.hashCode() == key.hashCode()) && (entry.key.equals(key))) {
				iter.remove();
				return entry.value;
			}
		}
		return null;
	}

	@Override
	protected Key getNextKeyToPurge() {
		// entries are appended at the end, so the oldest one is first
		return mCache.getFirst().key;
	}

	@Override
	protected void clearContent() {
		for (CEntry entry : mCache) {
			// Every value is freed before the list is dropped.
			entry.value.free();
		}
		mCache.clear();
	}

}
