/*
 * Picks the IHandler implementation for the current platform and holds one shared default handler.
 * The factory is a lazily created singleton. createHandler resolves the handler class once and
 * then creates a new instance on each call. getDefaultHandler creates the default handler on first
 * use unless setDefaultHandler already supplied one. The nested handlers run posted runnables on
 * executor threads. Delayed posts wait on a single scheduler thread.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.app.Environment;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class HandlerFactory {

	private static HandlerFactory mFactory;
	private Class<? extends IHandler> mHandlerClass;

	private HandlerFactory() {

	}

	public static synchronized HandlerFactory getInstance() {
		if (mFactory == null) {
			mFactory = new HandlerFactory();
		}
		return mFactory;
	}

	/**
	 * Any failure while resolving the class, such as a missing Android class or an unknown
	 * platform, is logged and falls back to CommonHandler. The chosen class is cached for later
	 * calls.
	 */
	public IHandler createHandler() {
		if (mHandlerClass == null) {
			try {
				switch (Environment.getInstance().getPlatform().getType()) {
					case JAVA_SE:
						mHandlerClass = CommonHandler.class;
						break;
					case ANDROID: {
						Class c = Class.forName("de.brilaro.lib.app2.HandlerAndroid");
						mHandlerClass = c;
						break;
					}
					default:
						throw new RuntimeException("no handler for " + Environment.getInstance().getPlatform().getType());
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).warn("cannot use any handler implementation", e);
				mHandlerClass = CommonHandler.class;
			}
		}
		try {
			// Needs an accessible no-argument constructor; any reflective failure is rethrown
			// wrapped in a RuntimeException.
			return mHandlerClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private volatile IHandler mDefaultHandler;

	/**
	 * Calling this before the first getDefaultHandler means createHandler is never used for the
	 * default.
	 */
	public void setDefaultHandler(IHandler handler) {
		this.mDefaultHandler = handler;
	}

	public IHandler getDefaultHandler() {
		// double-checked locking
		if (mDefaultHandler == null) {
			synchronized (this) {
				if (mDefaultHandler == null) {
					mDefaultHandler = createHandler();
				}
			}
		}
		return mDefaultHandler;
	}

	/**
	 * delayed runnables are scheduled on an own thread and then handed to post()
	 */
	public static abstract class AbstractScheduledHandler implements IHandler {

		/**
		 * postDelayed waits on this single scheduler thread and then passes the runnable to the
		 * subclass's post. It reports true whatever post later returns.
		 */
		private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("abs_sched_handler", Thread.NORM_PRIORITY));

		@Override
		public abstract boolean post(Runnable r);

		@Override
		public boolean postDelayed(final Runnable r, long delay) {
			service.schedule(new Runnable() {
				@Override
				public void run() {
					AbstractScheduledHandler.this.post(r);
				}
			}, delay, TimeUnit.MILLISECONDS);
			return true;
		}

		/**
		 * Does nothing, so runnables already scheduled cannot be withdrawn.
		 */
		@Override
		public void removeCallbacks(Runnable r) {
		}
	}

	public static class AWTHandler implements IHandler {

		private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("awt_delayed", Thread.NORM_PRIORITY));

		@Override
		public boolean post(Runnable r) {
			throw new NotYetImplementedException();
		}

		@Override
		public boolean postDelayed(final Runnable r, long delay) {
			service.schedule(new Runnable() {
				@Override
				public void run() {
					AWTHandler.this.post(r);
				}
			}, delay, TimeUnit.MILLISECONDS);
			return true;
		}

		@Override
		public void removeCallbacks(Runnable r) {

		}
	}

	/**
	 * Runs posted and delayed runnables one at a time on a single daemon-named executor thread.
	 */
	public static class CommonHandler implements IHandler {

		private Thread handlerThread;

		private ScheduledExecutorService service;

		public CommonHandler() {
			this("commonhandler");
		}

		public CommonHandler(String name) {
			service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name, Thread.NORM_PRIORITY, true) {
				@Override
				public Thread newThread(Runnable r) {
					// Records the executor's worker so getHandlerThread can return it. It stays
					// null until the executor creates that thread.
					handlerThread = super.newThread(r);
					return handlerThread;
				}
			});
		}

		@Override
		public boolean post(Runnable r) {
			service.execute(r);
			return true;
		}

		public Thread getHandlerThread() {
			return handlerThread;
		}

		@Override
		public boolean postDelayed(Runnable r, long delay) {
			service.schedule(r, delay, TimeUnit.MILLISECONDS);
			return true;
		}

		@Override
		public void removeCallbacks(Runnable r) {
		}

		/**
		 * After shutdown, new posts are rejected by the executor, while tasks already queued can
		 * still run.
		 */
		public void destroy() {
			service.shutdown();
		}

	}

}
