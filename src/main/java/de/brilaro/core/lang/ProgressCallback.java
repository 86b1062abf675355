package de.brilaro.core.lang;

/**
 * Receives progress and tells the worker whether it should stop.
 */
public interface ProgressCallback<P> {
	void notifyProgress(P progress);

	default void interrupt() {
	}

	default boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}
}
