/*
 * Turns plain executor services into ones whose tasks are ListenableFutureTasks, and keeps one
 * lazily made shared pool of daemon threads named "future-N". The decorator lets
 * AbstractExecutorService build each task through newTaskFor, so every submit returns a listenable
 * task, while running, shutdown and termination go to the wrapped service.
 */
package de.brilaro.core.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Factories for {@link ListeningExecutorService}s.
 */
public final class MoreExecutors {

	/**
	 * Volatile so the double-checked creation in futureThreadExecutor publishes a fully built
	 * service to other threads.
	 */
	private static volatile ListeningExecutorService sFutureThread;

	private MoreExecutors() {
	}

	/**
	 * Runs the tasks of the given service as {@link ListenableFutureTask}s.
	 */
	public static ListeningExecutorService listeningDecorator(ExecutorService delegate) {
		// A service that is already listening is returned as is, so decorating twice adds no
		// second layer.
		if (delegate instanceof ListeningExecutorService) {
			return (ListeningExecutorService) delegate;
		}
		return new ListeningDecorator(delegate);
	}

	/**
	 * A shared service of daemon threads for futures that need a thread of their own.
	 */
	public static ListeningExecutorService futureThreadExecutor() {
		if (sFutureThread == null) {
			synchronized (MoreExecutors.class) {
				if (sFutureThread == null) {
					// Daemon threads, so this pool does not keep the JVM alive on its own.
					sFutureThread = listeningDecorator(Executors.newCachedThreadPool(new NamedThreadFactory("future", Thread.NORM_PRIORITY, true)));
				}
			}
		}
		return sFutureThread;
	}

	private static final class ListeningDecorator extends AbstractExecutorService implements ListeningExecutorService {
		private final ExecutorService mDelegate;

		ListeningDecorator(ExecutorService delegate) {
			mDelegate = delegate;
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
			// A progress callable passed through the plain submit(Callable) still gets bound to
			// its task, so the progress it publishes is not dropped.
			if (callable instanceof ProgressCallable) {
				return newProgressTask((ProgressCallable<Object, T>) callable);
			}
			return ListenableFutureTask.create(callable);
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
			return ListenableFutureTask.create(runnable, value);
		}

		private static <P, T> ListenableFutureTask<P, T> newProgressTask(ProgressCallable<P, T> callable) {
			ListenableFutureTask<P, T> task = ListenableFutureTask.create(callable);
			callable.bind(task);
			return task;
		}

		@Override
		public <T> ListenableFuture<T> submit(Callable<T> task) {
			return (ListenableFuture<T>) super.submit(task);
		}

		@Override
		public <P, T> ListenableProgressFuture<P, T> submit(ProgressCallable<P, T> task) {
			// Builds and binds the task here and hands it to execute, returning it typed as a
			// progress future.
			ListenableFutureTask<P, T> t = newProgressTask(task);
			execute(t);
			return t;
		}

		@Override
		public ListenableFuture<?> submit(Runnable task) {
			return (ListenableFuture<?>) super.submit(task);
		}

		@Override
		public <T> ListenableFuture<T> submit(Runnable task, T result) {
			return (ListenableFuture<T>) super.submit(task, result);
		}

		/**
		 * Every task ends up here already built; the wrapped service only runs it.
		 */
		@Override
		public void execute(Runnable command) {
			mDelegate.execute(command);
		}

		@Override
		public void shutdown() {
			mDelegate.shutdown();
		}

		@Override
		public List<Runnable> shutdownNow() {
			return mDelegate.shutdownNow();
		}

		@Override
		public boolean isShutdown() {
			return mDelegate.isShutdown();
		}

		@Override
		public boolean isTerminated() {
			return mDelegate.isTerminated();
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			return mDelegate.awaitTermination(timeout, unit);
		}
	}
}
