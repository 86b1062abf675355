package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckReturnValue;

import org.slf4j.LoggerFactory;

import std.Panic;

/**
 * alternatively there is java.util.stream.Stream.forEach(... ) from Java8 and
 * java.util.stream.Stream.parallel()
 * 
 */
public class Forked {
	public interface Job {
		void run() throws InterruptedException;
	}

	public static class ForkedConfig {
		boolean throwOnOutOfBandExceptions;

		public ForkedConfig(boolean throwOnOutOfBandExceptions) {
			this.throwOnOutOfBandExceptions = throwOnOutOfBandExceptions;
		}
	}

	public static final ForkedConfig ForkedDefaultConfig = new ForkedConfig(true);

	/**
	 * see docs of {@link #fork(Runnable)}
	 * 
	 * @param jobs
	 *            the jobs
	 * @param numberThreads
	 *            should be min. 2
	 * @param config
	 * @throws InterruptedException
	 */
	public static final void forked(final List<Job> jobs, int numberThreads, final ForkedConfig config)
			throws InterruptedException {
		// Never starts more threads than there are jobs, e.g. 8 requested for 3 jobs gives 3
		// threads. An empty list starts none and returns at once.
		numberThreads = Math.min(numberThreads, jobs.size());
		Thread[] threads = new Thread[numberThreads];
		final AtomicBoolean abort = new AtomicBoolean();
		final AtomicInteger currentJobIndex = new AtomicInteger();
		final AtomicInteger runningThreadCount = new AtomicInteger();
		final AtomicReference<RuntimeException> exReference = new AtomicReference<>();

		ThreadGroup tg = new ThreadGroup(Thread.currentThread().getThreadGroup(), "forked");

		// each thread works on as much jobs as possible
		for (int i = 0; i < numberThreads; i++) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						// work until we cannot possibly find a job
						while (!abort.get()) {
							// atomic get next job to be worked on
							int nextJob = currentJobIndex.getAndIncrement();
							// The counter keeps growing past the end, so every later read also
							// stops its worker.
							if (nextJob >= jobs.size()) {
								break;
							}

							Job job = jobs.get(nextJob);
							try {
								job.run();
							} catch (InterruptedException e) {
								// reraise possible interrupt: say everybody to
								// abort and just return
								abort.set(true);
								break;
							} catch (RuntimeException e) {
								Log.e(Forked.class, e);
								if (config.throwOnOutOfBandExceptions) {
									// compareAndSet keeps only the first failure; later ones are
									// only logged.
									exReference.compareAndSet(null, e);
									abort.set(true);
									break;
								}
							} catch (Panic e) {
								Log.e(Forked.class, e);
								if (config.throwOnOutOfBandExceptions) {
									// Panic is wrapped so that it can be rethrown as a
									// RuntimeException after the join.
									exReference.compareAndSet(null, new RuntimeException(e));
									abort.set(true);
									break;
								}
							}
						}
					} finally {
						// make sure, that the main thread is waken up when
						// someone has finished the work
						synchronized (runningThreadCount) {
							runningThreadCount.decrementAndGet();
							runningThreadCount.notify();
						}
					}
				}
			};
			threads[i] = forkInto(tg, r);
			if (threads[i] == null) {
				break;
			}
			// Only started threads are counted, so the wait below never waits for a thread that
			// does not exist. A worker may finish before this increment and briefly push the count
			// below zero. The wait loop only reads the count after all starts, when the sum is
			// exact.
			runningThreadCount.incrementAndGet();
		}

		// join on all forked threads, aborting all on first interrupt
		boolean interrupted = false;
		synchronized (runningThreadCount) {
			while (runningThreadCount.get() > 0) {
				try {
					runningThreadCount.wait();
				} catch (InterruptedException e) {
					// On interrupt the workers are interrupted but still waited for, so no worker
					// outlives this call.
					interrupted = true;
					abort.set(true);

					for (Thread t : threads) {
						if (t != null) {
							t.interrupt();
						}
					}
				}
			}
		}

		if (interrupted) {
			// An interrupt takes precedence over a stored job failure.
			throw new InterruptedException();
		} else {
			if (config.throwOnOutOfBandExceptions && exReference.get() != null) {
				throw exReference.get();
			}
		}
	}

	/**
	 * Uses the default config, which rethrows the first failing job's exception.
	 */
	public static void forked(final List<Job> jobs, int numberThreads) throws InterruptedException {
		forked(jobs, numberThreads, ForkedDefaultConfig);
	}

	/**
	 * A null group means the current thread's group. Returns null if the group is destroyed or the
	 * retry loop is interrupted.
	 */
	public static Thread forkInto(ThreadGroup tg, final Runnable job) {
		if (tg == null) {
			tg = Thread.currentThread().getThreadGroup();
		}
		if (tg.isDestroyed()) {
			return null;
		}
		Thread thread = new Thread(tg, job);
		// Prefixes the group name, e.g. "forked.Thread-7" for threads forked by forked().
		thread.setName(thread.getThreadGroup().getName() + "." + thread.getName());
		while (true) {
			try {
				thread.start();
				return thread;
			} catch (OutOfMemoryError e) {
				try {
					LoggerFactory.getLogger(Forked.class).info("OutOfMemory: current thread" + Thread.currentThread());

					Thread.sleep(20);
				} catch (InterruptedException e2) {
					// Restores the interrupt flag so the caller can still see it after the null
					// return.
					Thread.currentThread().interrupt();
					// just stop
					return null;
				}
			}
		}
	}

	/**
	 * same as {@link #forkInto(ThreadGroup, Runnable)} with the specific
	 * thread group of the current thread
	 * 
	 * @param job
	 * @see Interrupt
	 */
	@CheckReturnValue
	public static Thread fork(final Runnable job) {
		return forkInto(null, job);
	}

	public static Thread forkIgnoreInterruptInto(ThreadGroup tg, final Job job) {
		return forkInto(tg, Interrupt.wrapIgnoreInterrupt(job));
	}

	/**
	 * starts a thread on the job, where the interrupts are ignored. This is not
	 * recommended at all, but if you have no chance to continue due to lack of
	 * proper interrupt handling against client code or frameworks etc, you can
	 * use the {@link Interrupt} class to handle the faith on your own
	 * 
	 * @param job
	 * @return
	 */
	@CheckReturnValue
	public static Thread forkIgnoreInterrupt(final Job job) {
		return fork(Interrupt.wrapIgnoreInterrupt(job));
	}
}
