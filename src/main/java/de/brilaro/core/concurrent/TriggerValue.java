package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import std.Procedure;

/**
 * A {@link ConditionalValue} that also hands the value to procedures: one given to
 * {@link #then(Procedure)} before the value is set waits for it, one given after runs at once.
 * Procedures run through the executor given to the constructor, or on the setting thread.
 */
public class TriggerValue<T> extends ConditionalValue<T> {
	private final Executor mExecutor;
	private final List<Procedure<T>> mPending = new ArrayList<>();

	public TriggerValue() {
		this(Runnable::run);
	}

	public TriggerValue(Executor executor) {
		mExecutor = executor;
	}

	public void then(Procedure<T> fn) {
		T value;
		synchronized (this) {
			if (!isSet()) {
				mPending.add(fn);
				return;
			}
			value = getUninterruptibly();
		}
		mExecutor.execute(() -> fn.apply(value));
	}

	@Override
	public void set(T value) {
		List<Procedure<T>> run;
		synchronized (this) {
			super.set(value);
			run = new ArrayList<>(mPending);
			mPending.clear();
		}
		for (Procedure<T> fn : run) {
			mExecutor.execute(() -> fn.apply(value));
		}
	}
}
