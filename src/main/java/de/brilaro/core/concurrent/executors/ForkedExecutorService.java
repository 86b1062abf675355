package de.brilaro.core.concurrent.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of at most {@code maxThreads} daemon threads, all forked into the given thread group (so
 * the group can be interrupted as a whole). Idle threads end after a while.
 */
public class ForkedExecutorService extends ThreadPoolExecutor {

	public ForkedExecutorService(int maxThreads, final ThreadGroup group) {
		super(maxThreads, maxThreads, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new java.util.concurrent.ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(group, r, group.getName() + "." + mCount.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		allowCoreThreadTimeOut(true);
	}
}
