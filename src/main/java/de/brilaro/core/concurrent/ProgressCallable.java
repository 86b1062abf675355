package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;

import de.brilaro.core.lang.ProgressCallback;

/**
 * A callable that publishes progress to the callbacks of the task that runs it. The task is bound
 * when the callable is submitted (see {@link GCD} and {@link MoreExecutors}). As a
 * {@link ProgressCallback} it can be handed to code that reports progress; interrupting it cancels
 * the task.
 */
public abstract class ProgressCallable<Progress, V> implements Callable<V>, ProgressCallback<Progress> {

	private volatile ListenableFutureTask<Progress, ?> mTask;

	/**
	 * The task then reports that it has progress.
	 */
	void bind(ListenableFutureTask<Progress, ?> task) {
		mTask = task;
		task.setHasProgress(true);
	}

	/**
	 * Hands the value to every progress callback of the running task; without one it is dropped.
	 */
	protected void publishProgress(Progress value) {
		ListenableFutureTask<Progress, ?> task = mTask;
		if (task != null) {
			task.progressPublish(value);
		}
	}

	@Override
	public void notifyProgress(Progress progress) {
		publishProgress(progress);
	}

	@Override
	public void interrupt() {
		ListenableFutureTask<Progress, ?> task = mTask;
		if (task != null) {
			task.cancel(true);
		}
	}

	@Override
	public boolean isInterrupted() {
		ListenableFutureTask<Progress, ?> task = mTask;
		return Thread.currentThread().isInterrupted() || (task != null && task.isCancelled());
	}
}
