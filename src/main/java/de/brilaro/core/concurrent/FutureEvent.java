package de.brilaro.core.concurrent;

/**
 * A result that an event (e.g. a broadcast) publishes later; {@link #getFuture()} completes with
 * the first published result.
 */
public class FutureEvent<V> {
	private final SettableFuture<V> mFuture = SettableFuture.create();

	public void publishResult(V result) {
		mFuture.set(result);
	}

	public void publishException(Throwable t) {
		mFuture.setException(t);
	}

	public ListenableFuture<V> getFuture() {
		return mFuture;
	}
}
