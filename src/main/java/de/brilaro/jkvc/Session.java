package de.brilaro.jkvc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Access to one store. Each operation is complete when it returns.
 */
public class Session {
	private final SessionProvider mProvider;
	private boolean mClosed;

	Session(SessionProvider provider) {
		mProvider = provider;
	}

	/**
	 * The stored value of the key, or null.
	 */
	public Result get(String key) {
		check();
		synchronized (mProvider) {
			HashMap<String, Serializable> f = mProvider.load(key);
			return f == null ? null : new Result(f);
		}
	}

	/**
	 * Replaces the value of the key.
	 */
	public void put(String key, Entry entry) {
		check();
		synchronized (mProvider) {
			mProvider.store(key, new HashMap<>(entry.fields()));
		}
	}

	/**
	 * Sets the entry's fields in the stored value of the key; its other fields stay.
	 */
	public void merge(String key, Entry entry) {
		check();
		synchronized (mProvider) {
			HashMap<String, Serializable> f = mProvider.load(key);
			HashMap<String, Serializable> merged = f == null ? new HashMap<String, Serializable>() : new HashMap<>(f);
			merged.putAll(entry.fields());
			mProvider.store(key, merged);
		}
	}

	public void remove(String key) {
		check();
		synchronized (mProvider) {
			mProvider.delete(key);
		}
	}

	public void removeAll() {
		check();
		synchronized (mProvider) {
			for (String k : new ArrayList<>(mProvider.keys())) {
				mProvider.delete(k);
			}
		}
	}

	public void close() {
		mClosed = true;
	}

	private void check() {
		if (mClosed) {
			throw new KVCException("session closed");
		}
	}
}
