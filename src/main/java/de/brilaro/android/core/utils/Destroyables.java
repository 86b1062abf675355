package de.brilaro.android.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import com.brilaro.wdg.IDestroyable;

import std.Destroyable;
import std.concurrent.Task;

/**
 * Collects what an owner started or holds, to end it all at once in {@link #destroy()}: running
 * futures and tasks are cancelled, executors shut down, destroyables destroyed.
 */
public class Destroyables implements Destroyable {
    private final List<Runnable> mEnders = new ArrayList<>();

    private synchronized void add(Runnable ender) {
        mEnders.add(ender);
    }

    public <F extends Future<?>> F addFuture(F future) {
        add(() -> future.cancel(true));
        return future;
    }

    public <T extends Task<?>> T addTask(T task) {
        add(task::interrupt);
        return task;
    }

    public <E extends ExecutorService> E addExecutorService(E executor) {
        add(executor::shutdownNow);
        return executor;
    }

    public <E extends std.concurrent.ExecutorService> E addExecutorService(E executor) {
        add(executor::shutdownNow);
        return executor;
    }

    public <D extends IDestroyable> D addDestroyable(D destroyable) {
        add(destroyable::destroy);
        return destroyable;
    }

    public <D extends Destroyable> D addDestroyable(D destroyable) {
        add(destroyable::destroy);
        return destroyable;
    }

    /**
     * Ends everything added so far, the latest first.
     */
    @Override
    public void destroy() {
        List<Runnable> enders;
        synchronized (this) {
            enders = new ArrayList<>(mEnders);
            mEnders.clear();
        }
        for (int i = enders.size() - 1; i >= 0; i--) {
            enders.get(i).run();
        }
    }
}
