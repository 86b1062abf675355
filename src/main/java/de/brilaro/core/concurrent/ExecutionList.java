package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.LoggerFactory;

/**
 * Runnables with their executors, run once by {@link #execute()}. A runnable added after that runs
 * at once. A null executor runs the runnable on the calling thread.
 */
public final class ExecutionList {
	private List<Runnable> mPending = new ArrayList<>();

	public void add(Runnable r, Executor executor) {
		Runnable job = wrap(r, executor);
		synchronized (this) {
			if (mPending != null) {
				mPending.add(job);
				return;
			}
		}
		job.run();
	}

	public void execute() {
		List<Runnable> jobs;
		synchronized (this) {
			if (mPending == null) {
				return;
			}
			jobs = mPending;
			mPending = null;
		}
		for (Runnable job : jobs) {
			job.run();
		}
	}

	private static Runnable wrap(final Runnable r, final Executor executor) {
		return () -> {
			try {
				if (executor == null) {
					r.run();
				} else {
					executor.execute(r);
				}
			} catch (RuntimeException e) {
				LoggerFactory.getLogger(ExecutionList.class).error("listener failed", e);
			}
		};
	}
}
