package de.brilaro.core.concurrent;

/**
 * A future whose task publishes progress to its {@link FutureProgressCallback}s.
 */
public interface ListenableProgressFuture<Progress, V> extends ListenableFuture<V> {
	void addCallbackProgress(FutureProgressCallback<Progress, ? super V> callback);
}
