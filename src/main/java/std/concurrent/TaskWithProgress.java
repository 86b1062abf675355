package std.concurrent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Function;
import std.Result;

/**
 * A task whose computation publishes progress of type P through its TaskContext; listeners
 * added with withProgress receive each published value on their executor.
 */
public class TaskWithProgress<P, V, E> extends Task<V> {

    /**
     * Receives the progress of a task.
     */
    public interface ProgressListener<P> {
        void onProgress(Interruptible task, P progress);
    }

    private final List<Entry<P>> mProgressListeners = new CopyOnWriteArrayList<>();
    private volatile P mLastProgress;

    private TaskWithProgress(java.util.concurrent.Callable<? extends Result<V, ?>> callable) {
        super(callable);
    }

    // Task.create(Executor, Callable), reached as TaskWithProgress.create, makes a task without progress.

    public static <P, V, E> TaskWithProgress<P, V, E> create(Executor executor, Class<P> progressType, Function<? extends Result<V, ? extends E>, TaskContext<P>> fn) {
        Holder<P, V, E> holder = new Holder<>(fn);
        TaskWithProgress<P, V, E> task = new TaskWithProgress<>(holder);
        holder.mTask = task;
        task.submitTo(executor);
        return task;
    }

    /**
     * Adds a listener for the progress; returns this task.
     */
    public TaskWithProgress<P, V, E> withProgress(Executor executor, ProgressListener<P> listener) {
        mProgressListeners.add(new Entry<>(executor, listener));
        return this;
    }

    /**
     * The last published progress, or null.
     */
    public P getProgress() {
        return mLastProgress;
    }

    void publish(final P progress) {
        mLastProgress = progress;
        for (final Entry<P> e : mProgressListeners) {
            e.mExecutor.submit(() -> e.mListener.onProgress(this, progress));
        }
    }

    private static final class Entry<P> {
        final Executor mExecutor;
        final ProgressListener<P> mListener;

        Entry(Executor executor, ProgressListener<P> listener) {
            mExecutor = executor;
            mListener = listener;
        }
    }

    private static final class Holder<P, V, E> implements java.util.concurrent.Callable<Result<V, ?>>, TaskContext<P> {
        final Function<? extends Result<V, ? extends E>, TaskContext<P>> mFn;
        TaskWithProgress<P, V, E> mTask;

        Holder(Function<? extends Result<V, ? extends E>, TaskContext<P>> fn) {
            mFn = fn;
        }

        @Override
        public Result<V, ?> call() {
            return mFn.apply(this);
        }

        @Override
        public boolean isInterrupted() {
            return mTask.isInterrupted();
        }

        @Override
        public void publishProgress(P progress) {
            mTask.publish(progress);
        }
    }
}
