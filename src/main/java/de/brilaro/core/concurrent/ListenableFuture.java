package de.brilaro.core.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A Future that reports completion to callbacks. With the one-argument addCallback, the executing
 * thread is left to the implementation.
 */
public interface ListenableFuture<V> extends Future<V> {
    void addCallback(FutureCallback<? super V> callback);

    /**
     * Provides a similar interface to a Java8 supplyAsync.
     *
     * @param callback
     * @param executor An {@link Executor} which is responsible to execute the callback.
     */
    void addCallback(FutureCallback<? super V> callback, Executor executor);

    /**
     * Specialized support for low level callbacks.
     *
     * @param callback
     * @param executor An {@link Executor} which is responsible to execute the callback.
     */
    void addListener(Runnable callback, Executor executor);
}
