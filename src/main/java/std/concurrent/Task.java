package std.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import std.Err;
import std.Function;
import std.None;
import std.Result;

/**
 * An asynchronous computation of a Result. A task is done once it holds its result; it is set
 * once, by the computation, by set(), or by interrupt() (an Interrupted AsyncErr). Exceptions of
 * the computation become a Failed AsyncErr, InterruptedException an Interrupted one.
 */
public class Task<V> implements Runnable, Interruptible {

    private final Object mLock = new Object();
    private final java.util.concurrent.Callable<? extends Result<V, ?>> mCallable;
    private final TaskFuture mFuture = new TaskFuture();
    private final List<Runnable> mListeners = new ArrayList<>();
    private Result<V, Err<?>> mResult;
    private Thread mRunner;
    private volatile boolean mInterrupted;

    protected Task(java.util.concurrent.Callable<? extends Result<V, ?>> callable) {
        mCallable = callable;
    }

    /**
     * Submits the computation to the executor. If the executor refuses it, the task is done with
     * the executor's error.
     */
    public static <V> Task<V> create(Executor executor, java.util.concurrent.Callable<? extends Result<V, ?>> callable) {
        Task<V> task = new Task<>(callable);
        task.submitTo(executor);
        return task;
    }

    /**
     * A task that is already done with the given result.
     */
    public static <V> Task<V> create(Result<V, ?> result) {
        Task<V> task = new Task<>(null);
        task.set(result);
        return task;
    }

    /**
     * A task that is done when all given tasks are; then the function gets their results, in the
     * given order, on the executor, and its result is the result of the returned task.
     */
    public static <R> Task<R> withAll(final Executor executor, final Function<? extends Result, ? super List<Result<?, Err<?>>>> fn, final Task<?>... tasks) {
        final Task<R> all = new Task<>(null);
        final AtomicInteger pending = new AtomicInteger(tasks.length);
        final Runnable whenAllDone = () -> {
            List<Result<?, Err<?>>> results = new ArrayList<>(tasks.length);
            for (Task<?> t : tasks) {
                results.add(t.getResultNow());
            }
            all.applyOn(executor, fn, results);
        };
        if (tasks.length == 0) {
            whenAllDone.run();
        }
        for (Task<?> t : Arrays.asList(tasks)) {
            t.addListener(() -> {
                if (pending.decrementAndGet() == 0) {
                    whenAllDone.run();
                }
            });
        }
        return all;
    }

    void submitTo(Executor executor) {
        Result<None, AsyncErr> res = executor.submit(mFuture);
        if (res.hasErr()) {
            set(Result.err(res.getErr()));
        }
    }

    /**
     * Runs the computation on the calling thread, unless the task is done already.
     */
    @Override
    public void run() {
        if (mCallable == null) {
            return;
        }
        synchronized (mLock) {
            if (mResult != null || mRunner != null) {
                return;
            }
            mRunner = Thread.currentThread();
        }
        Result<V, ?> res;
        try {
            res = mCallable.call();
            if (res == null) {
                res = Result.noValue();
            }
        } catch (InterruptedException e) {
            res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
        } catch (Err.ErrException e) {
            res = Result.err(e.getErr());
        } catch (Throwable t) {
            res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, t));
        } finally {
            synchronized (mLock) {
                mRunner = null;
            }
            // an interrupt meant for this task must not stay with a pooled thread
            if (mInterrupted) {
                Thread.interrupted();
            }
        }
        set(res);
    }

    /**
     * Sets the result, unless the task is done already.
     *
     * @return true if this call set the result
     */
    @SuppressWarnings("unchecked")
    public boolean set(Result<V, ?> result) {
        List<Runnable> listeners;
        synchronized (mLock) {
            if (mResult != null) {
                return false;
            }
            mResult = (Result<V, Err<?>>) result;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
            mLock.notifyAll();
        }
        for (Runnable r : listeners) {
            r.run();
        }
        return true;
    }

    /**
     * Stops the task: it is done at once with an Interrupted error, and a running computation
     * has its thread interrupted.
     */
    @Override
    public void interrupt() {
        synchronized (mLock) {
            if (mResult != null) {
                return;
            }
            mInterrupted = true;
            if (mRunner != null) {
                mRunner.interrupt();
            }
        }
        set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
    }

    public boolean isInterrupted() {
        return mInterrupted;
    }

    public boolean isCancelled() {
        return mInterrupted;
    }

    public boolean isDone() {
        synchronized (mLock) {
            return mResult != null;
        }
    }

    /**
     * Blocks until the task is done and returns its result. If the waiting thread is interrupted,
     * it keeps its interrupt flag and gets an Interrupted error.
     */
    @SuppressWarnings("unchecked")
    public <E extends Err<?>> Result<V, E> await() {
        synchronized (mLock) {
            while (mResult == null) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return (Result<V, E>) (Result<?, ?>) Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
                }
            }
            return (Result<V, E>) (Result<?, ?>) mResult;
        }
    }

    /**
     * When this task is done, the function gets its result on the executor; what it returns is
     * the result of the returned task. A refusal of the executor is the returned task's error.
     */
    public <R> Task<R> whenDone(final Executor executor, final Function<? extends Result, ? super Result<V, Err<?>>> fn) {
        final Task<R> next = new Task<>(null);
        addListener(() -> next.applyOn(executor, fn, getResultNow()));
        return next;
    }

    @SuppressWarnings("unchecked")
    private <A> void applyOn(Executor executor, final Function<? extends Result, ? super A> fn, final A arg) {
        Result<None, AsyncErr> submitted = executor.submit(() -> {
            if (isDone()) {
                return;
            }
            Result<V, ?> res;
            try {
                res = fn.apply(arg);
                if (res == null) {
                    res = Result.noValue();
                }
            } catch (Throwable t) {
                res = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, t));
            }
            set(res);
        });
        if (submitted.hasErr()) {
            set(Result.err(submitted.getErr()));
        }
    }

    /**
     * Runs the listener once the task is done: at once on the calling thread if it is done
     * already, else on the thread that completes it.
     */
    protected void addListener(Runnable listener) {
        synchronized (mLock) {
            if (mResult == null) {
                mListeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    private Result<V, Err<?>> getResultNow() {
        synchronized (mLock) {
            return mResult;
        }
    }

    /**
     * Logs the error, if the task ends with one; returns this, typed as the caller needs (the
     * value type of a chained create() is not inferred otherwise).
     */
    @SuppressWarnings("unchecked")
    public <R> Task<R> logErr() {
        addListener(() -> getResultNow().logErr());
        return (Task<R>) this;
    }

    /**
     * Panics (on the thread that completes the task) if the task ends with an error; returns
     * this, typed as logErr() does.
     */
    @SuppressWarnings("unchecked")
    public <R> Task<R> assertOk() {
        addListener(() -> getResultNow().assertOk());
        return (Task<R>) this;
    }

    /**
     * The runnable to submit to an executor to run this task; it can also fail the task.
     */
    public TaskFuture getFuture() {
        return mFuture;
    }

    @Override
    public String toString() {
        return "Task(" + (isDone() ? getResultNow() : "pending") + ")";
    }

    /**
     * Runs its task; setException fails it (a CancellationException as an Interrupted error).
     */
    public final class TaskFuture implements Runnable {
        @Override
        public void run() {
            Task.this.run();
        }

        public boolean set(Result<V, ?> result) {
            return Task.this.set(result);
        }

        public boolean setException(Throwable t) {
            AsyncErr.AsyncErrType type = t instanceof CancellationException || t instanceof InterruptedException
                    ? AsyncErr.AsyncErrType.Interrupted : AsyncErr.AsyncErrType.Failed;
            return Task.this.set(Result.err(new AsyncErr(type, t)));
        }
    }

    /**
     * A task without computation, done by set().
     */
    public static class SettableTask<V> extends Task<V> {
        protected SettableTask() {
            super(null);
        }

        public static <V> SettableTask<V> create() {
            return new SettableTask<>();
        }
    }
}
