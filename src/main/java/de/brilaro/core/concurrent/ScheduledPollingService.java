/*
 * Repeats each registered poll function on one daemon scheduler thread with a fixed delay between
 * runs, handing each result to its callback. Tasks live in a map by id; registering and
 * unregistering are synchronized with each other, while polls run on the scheduler thread and read
 * only the volatile pause flag. Pausing skips runs without cancelling them, so resume takes effect
 * at the next scheduled run.
 */
package de.brilaro.core.concurrent;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * A {@link PollingService} on one scheduler thread. Registering a poll function that
 * {@link PollFunction#equals(PollFunction) equals} a registered one replaces that one. While
 * paused, due polls are skipped. A failing poll or callback is logged; polling goes on.
 */
public class ScheduledPollingService implements PollingService {

	private final ScheduledExecutorService mScheduler;
	/**
	 * Ids start at 1 and grow by one per registration, so an id is not reused after unregistering.
	 */
	private final AtomicLong mNextId = new AtomicLong(1);
	private final Map<Long, Task<?>> mTasks = new ConcurrentHashMap<>();
	private volatile boolean mPaused;

	private static final class Task<V> {
		final PollFunction<V> function;
		final PollCallback<V> callback;
		ScheduledFuture<?> future;

		Task(PollFunction<V> function, PollCallback<V> callback) {
			this.function = function;
			this.callback = callback;
		}
	}

	public ScheduledPollingService(String name) {
		mScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name, Thread.NORM_PRIORITY, true));
	}

	@Override
	public void resume() {
		mPaused = false;
	}

	@Override
	public void pause() {
		mPaused = true;
	}

	@Override
	public void shutdown() {
		unregisterAll();
		mScheduler.shutdownNow();
	}

	@Override
	public synchronized <V> long registerAndRepeat(long msec, PollFunction<V> pollCb, PollCallback<V> cb) {
		// Every task whose function equals the new one is cancelled and removed first;
		// cancel(false) lets a poll already running finish.
		Iterator<Map.Entry<Long, Task<?>>> it = mTasks.entrySet().iterator();
		while (it.hasNext()) {
			Task<?> t = it.next().getValue();
			if (t.function.equals(pollCb)) {
				t.future.cancel(false);
				it.remove();
			}
		}
		final Task<V> task = new Task<>(pollCb, cb);
		long id = mNextId.getAndIncrement();
		// Initial delay 0 makes the first poll due at once; the delay counts from the end of one
		// poll to the start of the next, so a slow poll never overlaps itself.
		task.future = mScheduler.scheduleWithFixedDelay(() -> poll(task), 0, msec, TimeUnit.MILLISECONDS);
		mTasks.put(id, task);
		return id;
	}

	private <V> void poll(Task<V> task) {
		if (mPaused) {
			return;
		}
		// Catching here matters: a scheduled task that throws would get no further runs.
		try {
			task.callback.onResult(task.function.call());
		} catch (Exception e) {
			LoggerFactory.getLogger(ScheduledPollingService.class).warn("poll failed", e);
		}
	}

	@Override
	public synchronized boolean unregister(long taskId) {
		Task<?> t = mTasks.remove(taskId);
		if (t == null) {
			return false;
		}
		t.future.cancel(false);
		return true;
	}

	@Override
	public synchronized void unregisterAll() {
		for (Task<?> t : mTasks.values()) {
			t.future.cancel(false);
		}
		mTasks.clear();
	}
}
