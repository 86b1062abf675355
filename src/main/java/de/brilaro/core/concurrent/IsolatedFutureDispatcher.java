package de.brilaro.core.concurrent;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

/**
 * A dispatcher which tries to manage a future for a dedicated result independent
 * from to many pending calls.
 * It is ensured that a data source is called only once,
 * even if many calls are pending or even if there are many job types waiting for e.g.
 * retrieving a model. If a producer could not deliver its data it just fails or the
 * result waits for a new data producer being assigned.
 * <p>
 * A SettableFuture is optimal, because there you can explicitly set a result or fail with an exception,
 * whereas AbstractFuture would require to setup an extra handler Thread (which is bad in GWT).
 *
 * @param <E>
 * @param <Context> the request context. However, the first request context wins
 */
public class IsolatedFutureDispatcher<E, Context> {

	public interface DataProvider<E, Context> {
		/**
		 * the given future should be set to a result or exception
		 *
		 * @param context
		 * @param future
		 */
		void getData(Context context, SettableFuture<E> future) throws Exception;
	}

	/**
	 * The provider is held weakly, so the dispatcher does not keep it alive. Once it is collected,
	 * requests stay pending until a new provider is set.
	 */
	private WeakReference<DataProvider<E, Context>> weakDataProvider = new WeakReference<>(null);
	/**
	 * Context of the request that started the pending future, reused when a provider is set later.
	 */
	private Context brokenContext;
	private SettableFuture<E> pending;
	private Object lock = new Object();
	private final String name;

	public IsolatedFutureDispatcher(String name) {
		this.name = name;
	}

	/**
	 * All requests share one pending future while it is in flight. Their contexts are ignored;
	 * only the context that started the call is used.
	 */
	public ListenableFuture<E> request(final Context context) {
		synchronized (lock) {
			if (pending != null) {
				if (pending.isDone()) {
					//allow re-request and also re-execute on dead weak reference
					pending = null;
				}
			}
			if (pending == null) {
				final SettableFuture<E> future = SettableFuture.create();
				pending = future;
				// Clearing pending on completion makes the next request run the provider again.
				pending.addCallback(new FutureCallback<E>() {
					@Override
					public void onSuccess(E result) {
						synchronized (lock) {
							if (pending == future) pending = null;
						}
					}

					@Override
					public void onFailure(Throwable t) {
						synchronized (lock) {
							if (pending == future) pending = null;
						}
					}
				});

				// pending can only be null here if the callback already ran on this thread; that
				// case is rejected.
				if (pending == null) {
					//force synthetic call
					throw new RuntimeException("same-thread executor/futures are not supported");
				}
				execute(future, context);
				return pending;
			} else {
				return pending;
			}
		}
	}

	/**
	 * Writes brokenContext and is only called under lock. Without a provider, the future stays
	 * pending.
	 */
	private void execute(SettableFuture<E> future, Context context) {
		brokenContext = context;
		final DataProvider<E, Context> hardReference = weakDataProvider.get();
		if (hardReference != null) {
			GCD.submit("IsolatedFutureDispatcher_" + name, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						hardReference.getData(context, future);
					} catch (Exception e) {
						//must not be ignored
						if (!future.setException(e)) {
							LoggerFactory.getLogger(getClass()).error("failed to provide data and failed to forward exception", e);
						}
					}
					return null;
				}
			});
		} else {
			LoggerFactory.getLogger(getClass()).warn("expected to produce " + name + ", however no producer is currently available. Suspending...");
		}
	}

	/**
	 * May return null, if none future is pending
	 *
	 * @return
	 */
	public ListenableFuture<E> getPendingFuture() {
		// Read without the lock, so the value may already be outdated.
		return pending;
	}

	public boolean awaitsResult() {
		return pending != null;
	}

	/**
	 * a weak provider to get the actual results. The provider should
	 * <li>set ok or failed, e.g. awaiting an ObservableList</li>
	 * <li>or just throw an exception</li>
	 * if no results could be computed for some reason, it should do nothing and setWeakProvider(null) to reset all pending requests
	 *
	 * @param dataProvider
	 */
	public void setWeakProvider(DataProvider<E, Context> dataProvider) {
		synchronized (lock) {
			weakDataProvider = new WeakReference<>(dataProvider);
			// A pending request is handed at once to the new provider with its stored context.
			if (pending != null) {
				execute(pending, brokenContext);
			}
		}
	}
}
