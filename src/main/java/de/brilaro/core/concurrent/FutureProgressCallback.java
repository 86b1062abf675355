package de.brilaro.core.concurrent;

/**
 * A {@link FutureCallback} that also receives the progress a task publishes.
 */
public interface FutureProgressCallback<Progress, V> extends FutureCallback<V> {
	void onProgressUpdate(Progress value);
}
