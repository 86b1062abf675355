package de.brilaro.core.concurrent;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Helpers for {@link ListenableFuture}s.
 */
public final class Futures {

	private Futures() {
	}

	/**
	 * The callback runs on the thread that completes the future (or at once, if it is done).
	 */
	public static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
		addCallback(future, callback, null);
	}

	public static <V> void addCallback(final ListenableFuture<V> future, final FutureCallback<? super V> callback, Executor executor) {
		future.addListener(() -> {
			V value;
			try {
				value = future.get();
			} catch (ExecutionException e) {
				callback.onFailure(e.getCause() != null ? e.getCause() : e);
				return;
			} catch (CancellationException e) {
				callback.onFailure(e);
				return;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				callback.onFailure(e);
				return;
			} catch (RuntimeException | Error e) {
				callback.onFailure(e);
				return;
			}
			callback.onSuccess(value);
		}, executor);
	}

	/**
	 * @throws InterruptedException if the current thread has been interrupted; clears the flag
	 */
	public static void checkInterrupt() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Holds its delegate weakly, so a registered callback does not keep e.g. a view alive. Calls
	 * after the delegate is gone are dropped.
	 */
	public static class WeakFutureProgressCallback<Progress, V> implements FutureProgressCallback<Progress, V> {
		private final WeakReference<FutureProgressCallback<Progress, V>> mDelegate;

		public WeakFutureProgressCallback(FutureProgressCallback<Progress, V> delegate) {
			mDelegate = new WeakReference<>(delegate);
		}

		public FutureProgressCallback<Progress, V> getDelegate() {
			return mDelegate.get();
		}

		@Override
		public void onProgressUpdate(Progress value) {
			FutureProgressCallback<Progress, V> d = getDelegate();
			if (d != null) {
				d.onProgressUpdate(value);
			}
		}

		@Override
		public void onSuccess(V result) {
			FutureProgressCallback<Progress, V> d = getDelegate();
			if (d != null) {
				d.onSuccess(result);
			}
		}

		@Override
		public void onFailure(Throwable t) {
			FutureProgressCallback<Progress, V> d = getDelegate();
			if (d != null) {
				d.onFailure(t);
			}
		}
	}
}
