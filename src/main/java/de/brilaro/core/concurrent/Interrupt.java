package de.brilaro.core.concurrent;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

import de.brilaro.core.lang.InterruptedRuntimeException;

import org.slf4j.LoggerFactory;

/**
 * Cooperative interruption: checks of the interrupt flag, stopping of threads and telling
 * interruptions apart from other failures.
 */
public final class Interrupt {

	private static final long BACKOFF_START_MS = 100;

	private Interrupt() {
	}

	/**
	 * A function that may be interrupted.
	 */
	public interface Function<R, A> {
		R apply(A a) throws InterruptedException;
	}

	/**
	 * A call that may be interrupted or fail.
	 */
	public interface Checked<V, E extends Exception> {
		V call() throws E, InterruptedException;
	}

	/**
	 * A call that may fail and is retried by {@link #withExponentialBackoff}.
	 */
	public interface Attempt<V, E extends Exception> {
		V call() throws E, InterruptedException;
	}

	/**
	 * An attempt without a result.
	 */
	public interface VoidAttempt<E extends Exception> {
		void call() throws E, InterruptedException;
	}

	/**
	 * @throws InterruptedException if the current thread is interrupted (the flag is cleared)
	 */
	public static void check() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Runs the call between two interrupt checks, so an interrupt during a call that cannot be
	 * interrupted itself (e.g. native code) is still reported.
	 */
	public static <V, E extends Exception> V checked(Checked<V, E> call) throws E, InterruptedException {
		check();
		V v = call.call();
		check();
		return v;
	}

	/**
	 * Interrupts the thread and waits until it has ended. Null or the current thread is ignored.
	 */
	public static void killThread(Thread t) throws InterruptedException {
		if (t == null || t == Thread.currentThread()) {
			return;
		}
		while (t.isAlive()) {
			t.interrupt();
			t.join(10);
		}
	}

	/**
	 * Interrupts all threads of the group and waits until they have ended, except the current one.
	 */
	public static void killThreadGroup(ThreadGroup group) throws InterruptedException {
		if (group == null) {
			return;
		}
		while (true) {
			Thread[] threads = new Thread[group.activeCount() + 8];
			int n = group.enumerate(threads, true);
			boolean alive = false;
			for (int i = 0; i < n; i++) {
				if (threads[i] != Thread.currentThread() && threads[i].isAlive()) {
					alive = true;
					threads[i].interrupt();
				}
			}
			if (!alive) {
				return;
			}
			for (int i = 0; i < n; i++) {
				if (threads[i] != Thread.currentThread()) {
					threads[i].join(10);
				}
			}
		}
	}

	/**
	 * true if the throwable itself is an interruption.
	 */
	public static boolean isInterrupt(Throwable t) {
		return t instanceof InterruptedException || t instanceof InterruptedRuntimeException
				|| t instanceof InterruptedIOException || t instanceof ClosedByInterruptException;
	}

	/**
	 * true if the throwable or one of its causes is an interruption.
	 */
	public static boolean traceContainsInterrupt(Throwable t) {
		int depth = 0;
		while (t != null && depth++ < 64) {
			if (isInterrupt(t)) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	/**
	 * Throws an {@link InterruptedRuntimeException} (and sets the interrupt flag again) if the
	 * throwable's trace contains an interruption; returns otherwise.
	 */
	public static void rethrow(Throwable t) {
		if (traceContainsInterrupt(t)) {
			Thread.currentThread().interrupt();
			if (t instanceof InterruptedRuntimeException) {
				throw (InterruptedRuntimeException) t;
			}
			throw new InterruptedRuntimeException(t);
		}
	}

	/**
	 * Calls up to {@code tries} times, waiting 100 ms, 200 ms, 400 ms ... between the attempts, and
	 * throws the failure of the last attempt.
	 */
	public static <V, E extends Exception> V withExponentialBackoff(int tries, Attempt<V, E> call) throws E, InterruptedException {
		long wait = BACKOFF_START_MS;
		for (int i = 1; ; i++) {
			try {
				return call.call();
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				if (i >= tries) {
					throw e;
				}
				LoggerFactory.getLogger(Interrupt.class).warn("attempt " + i + " of " + tries + " failed, retrying", e);
			}
			Thread.sleep(wait);
			wait *= 2;
		}
	}

	public static <E extends Exception> void withExponentialBackoff(int tries, VoidAttempt<E> call) throws E, InterruptedException {
		withExponentialBackoff(tries, (Attempt<Void, E>) () -> {
			call.call();
			return null;
		});
	}

	/**
	 * A runnable that runs the job and swallows an interruption of it.
	 */
	public static Runnable wrapIgnoreInterrupt(final Forked.Job job) {
		return () -> {
			try {
				job.run();
			} catch (InterruptedException e) {
				LoggerFactory.getLogger(Interrupt.class).debug("interrupt ignored", e);
			}
		};
	}
}
