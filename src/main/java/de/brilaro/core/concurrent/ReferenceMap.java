package de.brilaro.core.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import std.Result;

/**
 * Reference counted values by key. The first acquire of a key makes the value (e.g. takes a lock),
 * later ones share it; the last release gives it up. While the value of a key is being made or
 * given up, other threads wait for that key.
 */
public class ReferenceMap<K, V> {

	/**
	 * Makes the value of a key.
	 */
	public interface Acquire<V, E extends Exception> {
		V call() throws E, InterruptedException;
	}

	/**
	 * Gives up the value of a key; returns the value as it is after that.
	 */
	public interface Release<V, E extends Exception> {
		V apply(V value) throws E, InterruptedException;
	}

	private static final class Entry<V> {
		int count;
		V value;
		boolean busy;
	}

	private final Map<K, Entry<V>> mEntries = new HashMap<>();

	public <E extends Exception> V acquire(K key, Acquire<V, E> make) throws E, InterruptedException {
		Entry<V> e;
		synchronized (this) {
			e = awaitIdle(key);
			if (e.count > 0) {
				e.count++;
				return e.value;
			}
			e.busy = true;
		}
		boolean ok = false;
		try {
			V v = make.call();
			synchronized (this) {
				e.value = v;
				e.count = 1;
			}
			ok = true;
			return v;
		} finally {
			done(key, e, ok);
		}
	}

	/**
	 * As {@link #acquire} for a maker that reports failure as a Result; a failed result adds no
	 * reference.
	 */
	public <E> Result<V, E> acquireResult(K key, Supplier<Result<V, E>> make) throws InterruptedException {
		Entry<V> e;
		synchronized (this) {
			e = awaitIdle(key);
			if (e.count > 0) {
				e.count++;
				return Result.ok(e.value);
			}
			e.busy = true;
		}
		boolean ok = false;
		try {
			Result<V, E> r = make.get();
			if (r.isOk()) {
				synchronized (this) {
					e.value = r.get();
					e.count = 1;
				}
				ok = true;
			}
			return r;
		} finally {
			done(key, e, ok);
		}
	}

	/**
	 * Drops one reference; the last one calls {@code giveUp} with the value and returns its result,
	 * the others return the shared value.
	 */
	public <E extends Exception> V release(K key, Release<V, E> giveUp) throws E, InterruptedException {
		Entry<V> e;
		synchronized (this) {
			e = awaitIdle(key);
			if (e.count == 0) {
				mEntries.remove(key);
				throw new IllegalStateException("no reference to release for " + key);
			}
			if (e.count > 1) {
				e.count--;
				return e.value;
			}
			e.busy = true;
		}
		try {
			return giveUp.apply(e.value);
		} finally {
			synchronized (this) {
				e.count = 0;
				e.value = null;
			}
			done(key, e, false);
		}
	}

	/**
	 * As {@link #release} for a give-up that reports as a Result; the reference is dropped in any
	 * case. Releases that are not the last return an ok result.
	 */
	public <E> Result<?, E> releaseResult(K key, Function<V, ? extends Result<?, E>> giveUp) throws InterruptedException {
		Entry<V> e;
		synchronized (this) {
			e = awaitIdle(key);
			if (e.count == 0) {
				mEntries.remove(key);
				throw new IllegalStateException("no reference to release for " + key);
			}
			if (e.count > 1) {
				e.count--;
				return Result.ok(e.value);
			}
			e.busy = true;
		}
		try {
			return giveUp.apply(e.value);
		} finally {
			synchronized (this) {
				e.count = 0;
				e.value = null;
			}
			done(key, e, false);
		}
	}

	private Entry<V> awaitIdle(K key) throws InterruptedException {
		while (true) {
			Entry<V> e = mEntries.get(key);
			if (e == null) {
				e = new Entry<>();
				mEntries.put(key, e);
				return e;
			}
			if (!e.busy) {
				return e;
			}
			wait();
		}
	}

	private synchronized void done(K key, Entry<V> e, boolean keep) {
		e.busy = false;
		if (!keep && e.count == 0) {
			mEntries.remove(key);
		}
		notifyAll();
	}
}
