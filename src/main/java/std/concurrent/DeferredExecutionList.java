package std.concurrent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import std.None;
import std.Result;

/**
 * defers execution of actions until the execution list is executed. passing actions to this
 * list also possible after actions have been executed, will succeed and immediately get executed
 */
public class DeferredExecutionList {

    private final Queue<Entry> mQueue = new LinkedList<>();
    private boolean mHasExecuted;

    /**
     * Before execute() has run, the action is only queued. Afterwards it is submitted right away,
     * and a rejection by the executor fails the action's future instead of being returned.
     */
    public void addOrExecute(Executor executor, Task<?> action) {
        synchronized (mQueue) {
            if (!mHasExecuted) {
                mQueue.add(new Entry(executor, action));
                return;
            }
        }
        if (mHasExecuted) {
            Result<None, AsyncErr> res = executor.submit(action.getFuture());
            if (res.hasErr()) {
                action.getFuture().setException(res.getErr().asException());
            }
        }
    }

    /**
     * only removes if action has not yet been executed. i.e. a submission of the action inside execute() is still possible
     */
    public boolean remove(Task<?> action) {
        // Entries are matched by identity, and every entry holding this action is removed.
        boolean removed = false;
        synchronized (mQueue) {
            if (!mHasExecuted) {
                Iterator<Entry> it = mQueue.iterator();
                while (it.hasNext()) {
                    Entry e = it.next();
                    if (e.mAction == action) {
                        removed = true;
                        it.remove();
                    }
                }
            }
        }
        return removed;
    }

    /**
     * this executes all pending tasks.
     *
     * Each task is submitted to the executor it was added with, so it might not run on the thread execute() was
     * called from.
     *
     * only the first call of execute() has an effect, actions added afterwards are executed immediately
     */
    public void execute() {
        synchronized (mQueue) {
            if (mHasExecuted)
                return;
            // The flag is set under the lock, so an add that runs after this point no longer
            // queues its action.
            mHasExecuted = true;
        }
        // it is safe to access the queue here as no one adds actions anymore
        while (mQueue.isEmpty() == false) {
            Entry entry = mQueue.poll();
            // A rejection fails the task's future, so callers waiting on it get an exception
            // instead of hanging.
            Result<None, AsyncErr> result = entry.execute();
            if (result.hasErr()) {
                entry.mAction.getFuture().setException(result.getErr().asException());
            }
        }
    }

    private static final class Entry {
        final Executor mExecutor;
        final Task<?> mAction;

        public Entry(Executor executor, Task<?> action) {
            mAction = action;
            mExecutor = executor;
        }

        Result<None, AsyncErr> execute() {
            return mExecutor.submit(mAction.getFuture());
        }
    }
}
