/*
 * Narrows ExecutorService's submit methods to return listenable futures, and adds a submit for
 * progress callables whose futures also deliver progress.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * An executor service whose futures are listenable.
 */
public interface ListeningExecutorService extends ExecutorService {
	@Override
	<T> ListenableFuture<T> submit(Callable<T> task);

	<P, T> ListenableProgressFuture<P, T> submit(ProgressCallable<P, T> task);

	@Override
	ListenableFuture<?> submit(Runnable task);

	@Override
	<T> ListenableFuture<T> submit(Runnable task, T result);
}
