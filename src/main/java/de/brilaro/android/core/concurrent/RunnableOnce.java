package de.brilaro.android.core.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A runnable whose work runs on the first {@link #run()} only; later calls do nothing.
 */
public abstract class RunnableOnce implements Runnable {
    private final AtomicBoolean mDone = new AtomicBoolean();

    @Override
    public final void run() {
        if (mDone.compareAndSet(false, true)) {
            runOnce();
        }
    }

    /**
     * @return true once {@link #run()} was called
     */
    public boolean hasRun() {
        return mDone.get();
    }

    protected abstract void runOnce();
}
