/*
 * Makes threads named after a fixed prefix plus a running counter, with a fixed priority and
 * daemon flag; the first thread is "name-1".
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-N" with the given priority.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String mName;
	private final int mPriority;
	private final boolean mDaemon;
	/**
	 * Atomic so a factory used by several threads at once never hands out the same number twice.
	 */
	private final AtomicInteger mCount = new AtomicInteger();

	public NamedThreadFactory(String name, int priority) {
		this(name, priority, false);
	}

	public NamedThreadFactory(String name, int priority, boolean daemon) {
		mName = name;
		mPriority = priority;
		mDaemon = daemon;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, mName + "-" + mCount.incrementAndGet());
		t.setPriority(mPriority);
		t.setDaemon(mDaemon);
		return t;
	}
}
