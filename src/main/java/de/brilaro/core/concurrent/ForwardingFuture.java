/*
 * Passes every ListenableFuture call, including callback and listener registration, to the future
 * returned by delegate(); a subclass overrides single methods to change them and inherits the
 * rest.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that hands every call to {@link #delegate()}.
 */
public abstract class ForwardingFuture<V> implements ListenableFuture<V> {

	/**
	 * Called anew on each forwarded call, so an implementation that returns a different future
	 * over time sends later calls to that one.
	 */
	protected abstract ListenableFuture<V> delegate();

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return delegate().cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return delegate().isCancelled();
	}

	@Override
	public boolean isDone() {
		return delegate().isDone();
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		return delegate().get();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return delegate().get(timeout, unit);
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback) {
		delegate().addCallback(callback);
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback, Executor executor) {
		delegate().addCallback(callback, executor);
	}

	@Override
	public void addListener(Runnable callback, Executor executor) {
		delegate().addListener(callback, executor);
	}
}
