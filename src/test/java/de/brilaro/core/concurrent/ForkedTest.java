package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ForkedTest {

	@Test
	public void everyJobRunsOnce() throws InterruptedException {
		AtomicInteger sum = new AtomicInteger();
		List<Forked.Job> jobs = new ArrayList<>();
		for (int i = 1; i <= 20; i++) {
			final int v = i;
			jobs.add(() -> sum.addAndGet(v));
		}
		Forked.forked(jobs, 4);
		assertEquals(210, sum.get());
	}

	@Test
	public void theFirstFailureIsRethrownAfterAllWorkersStopped() throws InterruptedException {
		List<Forked.Job> jobs = new ArrayList<>();
		jobs.add(() -> {
			throw new IllegalStateException("job failed");
		});
		try {
			Forked.forked(jobs, 2);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("job failed", e.getMessage());
		}
		// without rethrowing, the failure is only logged
		Forked.forked(jobs, 2, new Forked.ForkedConfig(false));
	}
}
