/*
 * Runs jobs on one shared cached pool of daemon threads, renaming the worker thread to "gcd:" plus
 * the job name while the job runs and restoring the old name in a finally block, so a pooled
 * thread never keeps a finished or failed job's name.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Runs named jobs on a shared pool of background threads. While a job runs, its thread carries
 * the job's name.
 */
public final class GCD {

	private static final ListeningExecutorService POOL = MoreExecutors.listeningDecorator(
			Executors.newCachedThreadPool(new NamedThreadFactory("gcd", Thread.NORM_PRIORITY, true)));

	private GCD() {
	}

	public static <V> ListenableFuture<V> submit(final String name, final Callable<V> job) {
		return POOL.submit(new Callable<V>() {
			@Override
			public V call() throws Exception {
				return named(name, job);
			}
		});
	}

	/**
	 * The task is made and bound to the job before it reaches the pool, so progress published
	 * while running already has a task; the renaming wraps task.run() because the task is executed
	 * rather than submitted.
	 */
	public static <P, V> ListenableProgressFuture<P, V> submit(final String name, final ProgressCallable<P, V> job) {
		ListenableFutureTask<P, V> task = ListenableFutureTask.create(job);
		job.bind(task);
		POOL.execute(() -> {
			Thread t = Thread.currentThread();
			String old = t.getName();
			t.setName("gcd:" + name);
			try {
				task.run();
			} finally {
				t.setName(old);
			}
		});
		return task;
	}

	private static <V> V named(String name, Callable<V> job) throws Exception {
		Thread t = Thread.currentThread();
		String old = t.getName();
		t.setName("gcd:" + name);
		try {
			return job.call();
		} finally {
			t.setName(old);
		}
	}
}
