package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class FutureManagerTest {

	@BeforeClass
	public static void handler() {
		HandlerFactory.getInstance().setDefaultHandler(new HandlerFactory.CommonHandler("test-ui"));
	}

	/**
	 * Records the callbacks and counts down on the final one.
	 */
	static class Recorder implements FutureManager.FutureManagerCallback<String> {
		final List<String> events = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);

		@Override
		public void onAttached(FutureManager.FutureEnvironmentBuilder<String> b) {
			events.add("attached");
		}

		@Override
		public void onFailure(Throwable t) {
			events.add("failure:" + t.getMessage());
			done.countDown();
		}

		@Override
		public void onSuccess(String result) {
			events.add("success:" + result);
			done.countDown();
		}

		@Override
		public void onCancelled(String result) {
			events.add("cancelled");
			done.countDown();
		}

		@Override
		public void onErrorIntercepted(Throwable t) {
			events.add("intercepted:" + t.getMessage());
			done.countDown();
		}

		@Override
		public void onProgress(Object value) {
			events.add("progress:" + value);
		}
	}

	@Test
	public void progressAndResultReachTheManagerCallbackOnTheHandler() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		ListenableProgressFuture<Float, String> f = GCD.submit("job", new ProgressCallable<Float, String>() {
			@Override
			public String call() throws Exception {
				go.await();
				publishProgress(0.5f);
				return "done";
			}
		});
		Recorder r = new Recorder();
		FutureManager.FutureEnvironmentBuilder<String> b = new FutureManager.FutureEnvironmentBuilder<>(f, r);
		assertTrue(b.hasProgress());
		assertEquals(f, b.attach());
		go.countDown();
		assertTrue(r.done.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals("attached", r.events.get(0));
		assertTrue(r.events.toString(), r.events.contains("progress:0.5"));
		assertEquals("success:done", r.events.get(r.events.size() - 1));
	}

	@Test
	public void interceptorDecidesBetweenInterceptedAndFailure() throws Exception {
		Recorder intercepted = new Recorder();
		new FutureManager.FutureEnvironmentBuilder<>(ListenableFutureTask.<String>create(new IllegalStateException("boom")), intercepted)
				.setThrowableInterceptor((future, t) -> true).attach();
		assertTrue(intercepted.done.await(5, TimeUnit.SECONDS));
		assertTrue(intercepted.events.toString(), intercepted.events.contains("intercepted:boom"));
		assertFalse(intercepted.events.contains("failure:boom"));

		Recorder failed = new Recorder();
		new FutureManager.FutureEnvironmentBuilder<>(ListenableFutureTask.<String>create(new IllegalStateException("boom")), failed)
				.setThrowableInterceptor((future, t) -> false).attach();
		assertTrue(failed.done.await(5, TimeUnit.SECONDS));
		assertTrue(failed.events.toString(), failed.events.contains("failure:boom"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullFutureIsRejected() {
		new FutureManager.FutureEnvironmentBuilder<String>(null, new Recorder());
	}

	@Test(expected = IllegalStateException.class)
	public void outOfMemoryWithoutControllerReachesTheControllerCheck() {
		DefaultFutureManager.showExceptionDialog(new OutOfMemoryError(), null, null, null);
	}
}
