package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A {@link SimpleCondition} that also runs actions once it is signaled: an action given to
 * {@link #then(Runnable)} before the signal waits for it, one given after runs at once. Actions run
 * through the executor given to the constructor, or on the signaling thread.
 */
public class TriggerCondition extends SimpleCondition {
	private final Executor mExecutor;
	private final List<Runnable> mPending = new ArrayList<>();

	public TriggerCondition() {
		this(Runnable::run);
	}

	public TriggerCondition(Executor executor) {
		mExecutor = executor;
	}

	public void then(Runnable action) {
		synchronized (this) {
			if (!isSignaled()) {
				mPending.add(action);
				return;
			}
		}
		mExecutor.execute(action);
	}

	@Override
	public void signal() {
		List<Runnable> run;
		synchronized (this) {
			super.signal();
			run = new ArrayList<>(mPending);
			mPending.clear();
		}
		for (Runnable r : run) {
			mExecutor.execute(r);
		}
	}
}
