package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;

/**
 * A convenient base implementation for the {@link FutureProgressCallback}
 * lifecycle. It posts onPreExecute, onPostExecute etc. to its handler (by
 * default the default handler, e.g. the UI thread), so you can actually attach
 * you ProgressCallback to any UI element (e.g. a progressbar)
 *
 * @param <Progress>
 * @param <Value>
 */
public abstract class PostFutureProgressCallback<Progress, Value> implements
		FutureProgressCallback<Progress, Value> {

	private ListenableFutureTask<Progress, Value> mTask;
	private IHandler mHandler;

	public PostFutureProgressCallback(IHandler handler) {
		mHandler = handler;
	}

	public PostFutureProgressCallback() {
		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	void init(ListenableFutureTask<Progress, Value> t) {
		mTask = t;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				onPreExecute();
			}
		});
	}

	@Override
	public void onSuccess(final Value result) {
		if (mTask != null && mTask.isCancelled()) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onCancelled(result);
				}
			});
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onPostExecute(result);
				}
			});
		}
	}

	@Override
	public void onFailure(final Throwable t) {
		if (t != null) {
			t.printStackTrace();
		}
		if (t != null && t.getClass() == CancellationException.class) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onCancelled(null);
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onFailed(t);
				}
			});
		}
	}

	@Override
	public void onProgressUpdate(final Progress values) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				onProgressUpdated(values);
			}
		});
	}

	protected abstract void onCancelled(Value result);

	protected abstract void onFailed(Throwable t);

	protected abstract void onPostExecute(Value result);

	protected abstract void onPreExecute();

	protected abstract void onProgressUpdated(Progress values);

}
