package de.brilaro.core.concurrent;

import de.brilaro.core.Preconditions;

/**
 * Decouples a Future in case it is not yet been determined. The result
 * must be set through the first call to {@link #setLazyFuture(ListenableFuture)}
 * @param <V>
 */
@Deprecated
public class LazyForwardingFuture<V> extends ForwardingFuture<V> {
	/**
	 * All reads go to this future, which is completed from the lazy future's callback. Its
	 * instance never changes.
	 */
	private SettableFuture<V> delegate = SettableFuture.create();
	private ListenableFuture<V> lazyFuture;
	private boolean cancel;
	private boolean mayInterruptIfRunning;

	public void setLazyFuture(ListenableFuture<V> lazyFuture) {
		synchronized (this) {
			Preconditions.checkNotNull(lazyFuture);
			// Null is rejected, and only the first call may set the lazy future; a second throws
			// IllegalStateException.
			if (this.lazyFuture != null) {
				throw new IllegalStateException("lazy future is already set");
			}
			this.lazyFuture = lazyFuture;
			// A cancel made before the lazy future was known is replayed on it with the same
			// interrupt flag.
			if (cancel) {
				// apply cancellation
				this.lazyFuture.cancel(mayInterruptIfRunning);
			}
			// wire up callback chain
			this.lazyFuture.addCallback(new FutureCallback<V>() {
				@Override
				public void onSuccess(V result) {
					delegate.set(result);
				}

				@Override
				public void onFailure(Throwable t) {
					delegate.setException(t);
				}
			});
		}
	}

	@Override
	public boolean cancel(boolean mayInterrupt) {
		synchronized (this) {
			cancel = true;
			mayInterruptIfRunning = mayInterrupt;
			// apply cancellation, just in case we really have our delegate set
			if (lazyFuture != null) {
				lazyFuture.cancel(mayInterrupt);
			}
		}
		return super.cancel(mayInterrupt);
	}

	@Override
	protected ListenableFuture<V> delegate() {
		// each call must return same instance
		return delegate;
	}

	public ListenableFuture<V> getLazyFuture() {
		return lazyFuture;
	}
}
