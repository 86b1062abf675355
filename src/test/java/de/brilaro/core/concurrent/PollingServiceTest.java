/*
 * Checks that the scheduled polling service keeps calling a registered function on its interval,
 * that registering a second function with an equal id replaces the first one, and that
 * unregistering the second stops its polling.
 */
package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PollingServiceTest {

	/**
	 * Counts its own calls, so the test can tell which of two functions with the same id is still
	 * being polled.
	 */
	static class Counter extends PollFunctionWithId<Integer> {
		final AtomicInteger calls = new AtomicInteger();

		Counter(Object id) {
			super(id);
		}

		@Override
		public Integer call() {
			return calls.incrementAndGet();
		}
	}

	@Test
	public void pollsRepeatUntilUnregisteredAndEqualFunctionsReplaceEachOther() throws Exception {
		PollingService s = new ScheduledPollingService("poll-test");
		try {
			Counter first = new Counter("status");
			Counter second = new Counter("status");
			CountDownLatch three = new CountDownLatch(3);
			s.registerAndRepeat(10, first, v -> {
			});
			long id = s.registerAndRepeat(10, second, v -> three.countDown());
			// Waits for three results of the second function. The five-second bound makes a
			// stalled service fail the test rather than hang it.
			assertTrue(three.await(5, TimeUnit.SECONDS));
			int firstCalls = first.calls.get();
			assertTrue(s.unregister(id));
			int secondCalls = second.calls.get();
			Thread.sleep(100);
			// the first one was replaced by the second (same id), the second stopped
			assertEquals(firstCalls, first.calls.get());
			// One extra call is allowed, for a poll already under way when unregister returned.
			assertTrue(second.calls.get() <= secondCalls + 1);
		} finally {
			// Runs in finally, so the service is stopped even when an assertion fails.
			s.shutdown();
		}
	}
}
