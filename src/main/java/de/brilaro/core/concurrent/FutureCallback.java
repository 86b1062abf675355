package de.brilaro.core.concurrent;

/**
 * Receives the outcome of a {@link ListenableFuture}.
 */
public interface FutureCallback<V> {
	void onSuccess(V result);

	void onFailure(Throwable t);
}
