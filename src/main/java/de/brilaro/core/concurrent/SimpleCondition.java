package de.brilaro.core.concurrent;

/**
 * A flag that threads wait for until it is signaled; it stays signaled until reset.
 */
public class SimpleCondition {
	private boolean mSignaled;

	public synchronized void signal() {
		mSignaled = true;
		notifyAll();
	}

	public synchronized void reset() {
		mSignaled = false;
	}

	public synchronized boolean isSignaled() {
		return mSignaled;
	}

	public synchronized void await() throws InterruptedException {
		while (!mSignaled) {
			wait();
		}
	}

	/**
	 * Waits at most timeoutMillis for the signal.
	 *
	 * @return whether it is signaled
	 */
	public synchronized boolean await(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		long left = timeoutMillis;
		while (!mSignaled && left > 0) {
			wait(left);
			left = end - System.currentTimeMillis();
		}
		return mSignaled;
	}

	/**
	 * Waits like {@link #await()}; an interrupt meanwhile is kept as the thread's flag.
	 */
	public synchronized void awaitUninterruptibly() {
		boolean interrupted = false;
		while (!mSignaled) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
