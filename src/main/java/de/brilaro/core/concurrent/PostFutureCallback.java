package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;

import org.slf4j.LoggerFactory;

/**
 * A {@link FutureCallback} whose hooks run on a handler (by default the default handler, e.g. the
 * UI thread): onCompleted, onFailed or onCancelled, and after each of them onFinished.
 */
public abstract class PostFutureCallback<V> implements FutureCallback<V> {

	private final IHandler mHandler;

	public PostFutureCallback() {
		this(HandlerFactory.getInstance().getDefaultHandler());
	}

	public PostFutureCallback(IHandler handler) {
		mHandler = handler;
	}

	@Override
	public void onSuccess(final V result) {
		mHandler.post(() -> {
			try {
				onCompleted(result);
			} finally {
				onFinished();
			}
		});
	}

	@Override
	public void onFailure(final Throwable t) {
		mHandler.post(() -> {
			try {
				if (t instanceof CancellationException) {
					onCancelled(null);
				} else {
					onFailed(t);
				}
			} finally {
				onFinished();
			}
		});
	}

	protected void onCompleted(V result) {
	}

	/**
	 * Logs the failure unless overridden.
	 */
	protected void onFailed(Throwable t) {
		LoggerFactory.getLogger(getClass()).error("future failed", t);
	}

	protected void onCancelled(V result) {
	}

	/**
	 * Runs after every outcome.
	 */
	public void onFinished() {
	}
}
