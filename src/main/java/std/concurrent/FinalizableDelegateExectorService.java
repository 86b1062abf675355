/*
 * Wraps an ExecutorService that can be shut down explicitly or by the garbage collector through
 * finalize. The first shutdown or shutdownNow is forwarded and drops the delegate; after that,
 * submit returns an Ignored error and further shutdown calls do nothing.
 */
package std.concurrent;

import std.None;
import std.Result;

public class FinalizableDelegateExectorService implements ExecutorService {
    ExecutorService mDelegate;

    public FinalizableDelegateExectorService(ExecutorService delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public void shutdown() {
        if (mDelegate != null) {
            mDelegate.shutdown();
            mDelegate = null;
        }
    }

    @Override
    public void shutdownNow() {
        if (mDelegate != null) {
            mDelegate.shutdownNow();
            mDelegate = null;
        }
    }

    @Override
    public Result<None, AsyncErr> submit(Runnable task) {
        // Reading the field once into a local means the null check and the call use the same
        // delegate, even if a shutdown clears the field in between.
        ExecutorService delegate = mDelegate;
        if (delegate != null) {
            return delegate.submit(task);
        } else {
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, "Executor is already shut down"));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            shutdown();
        } finally {
            super.finalize();
        }
    }
}
