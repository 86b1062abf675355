package de.brilaro.core.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one task at a time and keeps at most one waiting: a newer task replaces (and cancels) the
 * one still waiting, so only the latest request gets handled after the running one.
 */
public class SingleTaskExecutor extends ThreadPoolExecutor {

	public SingleTaskExecutor(ThreadFactory threadFactory) {
		super(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), threadFactory);
		setRejectedExecutionHandler((r, executor) -> {
			if (executor.isShutdown()) {
				return;
			}
			Runnable old = executor.getQueue().poll();
			if (old instanceof Future) {
				((Future<?>) old).cancel(false);
			}
			executor.execute(r);
		});
	}
}
