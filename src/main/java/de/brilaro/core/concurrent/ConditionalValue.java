package de.brilaro.core.concurrent;

/**
 * A value that readers wait for until it is set.
 */
public class ConditionalValue<T> {
	private T mValue;
	private boolean mSet;

	public synchronized void set(T value) {
		mValue = value;
		mSet = true;
		notifyAll();
	}

	public synchronized void reset() {
		mValue = null;
		mSet = false;
	}

	public synchronized boolean isSet() {
		return mSet;
	}

	public synchronized T get() throws InterruptedException {
		while (!mSet) {
			wait();
		}
		return mValue;
	}

	/**
	 * Waits like {@link #get()}; an interrupt meanwhile is kept as the thread's flag.
	 */
	public synchronized T getUninterruptibly() {
		boolean interrupted = false;
		while (!mSet) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return mValue;
	}
}
