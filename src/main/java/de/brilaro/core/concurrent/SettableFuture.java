/*
 * A future with no task of its own: the first of set, setException or cancel moves it out of
 * PENDING and wakes every waiting get, and later completions return false. Listeners wait in an
 * ExecutionList that runs once on that completion; ones added later run at once.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed from outside by {@link #set(Object)}, {@link #setException(Throwable)} or
 * cancel; only the first completion counts.
 */
public final class SettableFuture<V> implements ListenableFuture<V> {

	/**
	 * PENDING is the only state that ever changes; the other three are final.
	 */
	private static final int PENDING = 0, OK = 1, FAILED = 2, CANCELLED = 3;

	private final ExecutionList mListeners = new ExecutionList();
	private int mState = PENDING;
	private V mValue;
	private Throwable mFailure;

	private SettableFuture() {
	}

	public static <V> SettableFuture<V> create() {
		return new SettableFuture<>();
	}

	/**
	 * @return false if the future was already done
	 */
	public boolean set(V value) {
		return complete(OK, value, null);
	}

	/**
	 * @return false if the future was already done
	 */
	public boolean setException(Throwable t) {
		return complete(FAILED, null, t);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is ignored, as no thread runs for this future; it is only marked cancelled.
		return complete(CANCELLED, null, null);
	}

	private boolean complete(int state, V value, Throwable failure) {
		synchronized (this) {
			if (mState != PENDING) {
				return false;
			}
			mState = state;
			mValue = value;
			mFailure = failure;
			notifyAll();
		}
		// Listeners run outside the lock, so one that calls get or isDone here does not contend
		// for the monitor; the state check above lets this run for one completion only.
		mListeners.execute();
		return true;
	}

	@Override
	public synchronized boolean isCancelled() {
		return mState == CANCELLED;
	}

	@Override
	public synchronized boolean isDone() {
		return mState != PENDING;
	}

	@Override
	public synchronized V get() throws InterruptedException, ExecutionException {
		while (mState == PENDING) {
			wait();
		}
		return outcome();
	}

	@Override
	public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// The deadline is taken once, so early wakeups only shorten the remaining wait; with a
		// timeout of 0 a pending future throws TimeoutException at once.
		long end = System.nanoTime() + unit.toNanos(timeout);
		while (mState == PENDING) {
			long left = end - System.nanoTime();
			if (left <= 0) {
				throw new TimeoutException();
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return outcome();
	}

	private V outcome() throws ExecutionException {
		if (mState == CANCELLED) {
			throw new CancellationException();
		}
		if (mState == FAILED) {
			throw new ExecutionException(mFailure);
		}
		return mValue;
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback) {
		Futures.addCallback(this, callback);
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback, Executor executor) {
		Futures.addCallback(this, callback, executor);
	}

	@Override
	public void addListener(Runnable callback, Executor executor) {
		mListeners.add(callback, executor);
	}
}
