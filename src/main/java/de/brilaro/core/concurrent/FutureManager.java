/*
 * Wraps a future in a builder that gathers display options for it and then routes the future's
 * outcome to a UI callback. An implementation of prepare hands out a FutureEnvironmentBuilder. Its
 * constructor turns the given future into a ListenableFuture and decides whether it reports
 * progress. The caller chains setters, and last calls attach. attach posts onAttached to the
 * default handler and registers the outcome and progress listeners. From then on, managerCallback
 * receives exactly one of onSuccess, onCancelled, onFailure or onErrorIntercepted, plus any number
 * of onProgress calls.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface FutureManager {
	/**
	 * may be called by the UI upon e.g. clicking of the cancel button
	 */
	void dismiss();

	/**
	 * Receives the lifecycle events of one attached future; every call from the builder is skipped
	 * when no callback was given.
	 */
	interface FutureManagerCallback<V> {
		/**
		 * is called on activation on its handler thread, giving the UI the
		 * chance to attach something like callbacks for cancel buttons etc.
		 * Note that the builder is the same instance found when calling
		 * {@link FutureManager#prepare(java.util.concurrent.Future)}
		 * 
		 * @param futureEnvironmentBuilder
		 */
		void onAttached(FutureEnvironmentBuilder<V> futureEnvironmentBuilder);

		void onFailure(Throwable t);

		void onSuccess(V result);

		/**
		 * called when the future has been cancelled
		 * 
		 * @param result
		 */
		void onCancelled(V result);

		/**
		 * called when {@link de.brilaro.core.concurrent.FutureManager.FailedFutureInterceptor#intercept(de.brilaro.core.concurrent.ListenableFuture, Throwable)}
		 * returned true
		 * 
		 * @param intercept
		 */
		void onErrorIntercepted(Throwable intercept);

		void onProgress(Object newValue);
	}

	/**
	 * Decides for a failed future whether its error is handled elsewhere; true turns onFailure
	 * into onErrorIntercepted.
	 */
	interface FailedFutureInterceptor {
		boolean intercept(ListenableFuture<?> future, Throwable t);
	}

	public static class FutureEnvironmentBuilder<Result> {

		private boolean cancelable;
		private boolean hasProgress;
		private FutureManagerCallback<Result> managerCallback;
		private final ListenableFuture<Result> future;
		private CalledHereCallback backtrace;
		/**
		 * Stored and exposed through its getter only; the builder itself never reads it.
		 */
		private int progressDelay;
		private Object messageObject;
		private FailedFutureInterceptor interceptor;
		/**
		 * Both failure tasks are only stored here, for the UI to pick up through the getters.
		 */
		private Runnable futureFailedCancelTask;
		private Runnable futureFailedTryAgainTask;

		/**
		 * The callback may be null, but the future may not; callback and delay are assigned before
		 * the null check.
		 */
		protected FutureEnvironmentBuilder(Future<Result> future, FutureManagerCallback<Result> callback) {
			managerCallback = callback;
			progressDelay = 300;
			if (future == null) {
				throw new IllegalArgumentException();
			}

			// The order of checks matters: the most specific types come first, and only they can
			// set hasProgress to true.
			if (future instanceof ListenableFutureTask) {
				ListenableFutureTask onlyHere = (ListenableFutureTask) future;
				hasProgress = onlyHere.hasProgress();
				this.future = onlyHere;
			} else if (future instanceof ListenableProgressFuture) {
				hasProgress = true;
				this.future = (ListenableFuture<Result>) future;
			} else if (future instanceof ListenableFuture) {
				hasProgress = false;
				this.future = (ListenableFuture<Result>) future;
			} else {
				// force your known future implementations to implement the listenable interfaces
				this.future = GCD.submit("wrapFuture", new Callable<Result>() {
					@Override
					public Result call() throws Exception {
						return future.get();
					}
				});
			}
		}

		public Runnable getFutureFailedCancelTask() {
			return futureFailedCancelTask;
		}

		public FutureEnvironmentBuilder<Result> setFutureFailedCancelTask(Runnable futureFailedCancelTask) {
			this.futureFailedCancelTask = futureFailedCancelTask;
			return this;
		}

		public Runnable getFutureFailedTryAgainTask() {
			return futureFailedTryAgainTask;
		}

		public FutureEnvironmentBuilder<Result> setFutureFailedTryAgainTask(Runnable futureFailedTryAgainTask) {
			this.futureFailedTryAgainTask = futureFailedTryAgainTask;
			return this;
		}

		public boolean isCancelable() {
			return cancelable;
		}

		public FutureEnvironmentBuilder<Result> setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * may be different from what has been requested in the constructor
		 * 
		 * @return
		 */
		public ListenableFuture<Result> getFuture() {
			return future;
		}

		public boolean hasProgress() {
			return hasProgress;
		}

		/**
		 * Must be called before attach: attach only registers the callback if it already exists.
		 * Setting it also makes failures print their stack trace.
		 */
		public FutureEnvironmentBuilder<Result> backtrace() {
			backtrace = new CalledHereCallback("", false, true);
			return this;
		}

		public FutureEnvironmentBuilder<Result> setMessageObject(Object message) {
			this.messageObject = message;
			return this;
		}

		public FutureEnvironmentBuilder<Result> setProgressDelay(int progressDelay) {
			this.progressDelay = progressDelay;
			return this;
		}

		public int getProgressDelay() {
			return progressDelay;
		}

		public Object getMessageObject() {
			return messageObject;
		}

		public FutureEnvironmentBuilder<Result> setThrowableInterceptor(final FailedFutureInterceptor interceptor) {
			this.interceptor = interceptor;
			return this;
		}

		public ListenableFuture<Result> attach() {
			// onAttached runs later on the default handler thread. Because the listeners below are
			// added right away, a fast future may report its outcome before onAttached has run.
			HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
				@Override
				public void run() {
					if (managerCallback != null) {
						managerCallback.onAttached(FutureEnvironmentBuilder.this);
					}
				}
			});

			if (backtrace != null) {
				future.addCallback(backtrace);
			}

			future.addCallback(new PostFutureCallback<Result>() {

				@Override
				protected void onFailed(Throwable t) {
					if (backtrace != null) {
						t.printStackTrace();
					}
					// With an interceptor present, its answer picks exactly one of
					// onErrorIntercepted or onFailure; without one, onFailure is always called.
					if (interceptor != null) {
						if (interceptor.intercept(future, t)) {
							if (managerCallback != null) {
								managerCallback.onErrorIntercepted(t);
							}
						} else {
							if (managerCallback != null) {
								managerCallback.onFailure(t);
							}
						}
					} else {
						if (managerCallback != null) {
							managerCallback.onFailure(t);
						}
					}
				}

				@Override
				protected void onCancelled(Result result) {
					if (managerCallback != null) {
						managerCallback.onCancelled(result);
					}
				}

				@Override
				protected void onCompleted(Result result) {
					if (managerCallback != null) {
						managerCallback.onSuccess(result);
					}
				}
			});

			// The cast assumes that a builder whose hasProgress is true holds a
			// ListenableProgressFuture.
			if (hasProgress) {
				((ListenableProgressFuture) future).addCallback(new FutureProgressCallback<Object, Object>() {
					@Override
					public void onProgressUpdate(final Object value) {
						// Progress values are posted to the default handler, so onProgress runs on
						// that thread, not on the thread that reported the value.
						HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
							@Override
							public void run() {
								if (managerCallback != null) {
									managerCallback.onProgress(value);
								}
							}
						});
					}

					// Left empty because completion is already handled by the PostFutureCallback
					// above.
					@Override
					public void onFailure(Throwable t) {

					}

					@Override
					public void onSuccess(Object result) {

					}
				});
			}
			return future;
		}

	}

	<V> FutureEnvironmentBuilder<V> prepare(Future<V> future);

}
