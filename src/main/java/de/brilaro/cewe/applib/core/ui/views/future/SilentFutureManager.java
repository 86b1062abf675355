/*
 * Hands out environment builders whose callback ignores every event except failures, which it logs
 * as warnings through SLF4J. Nothing is shown, so dismiss has nothing to close.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

/**
 * Runs futures without showing anything: no progress dialog, and a failure is only logged (for
 * views that show the outcome themselves).
 */
public class SilentFutureManager implements FutureManager {

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        // Creates a new callback for each prepared future; only onFailure does any work.
        return new SilentEnvironmentBuilder<>(future, new FutureManagerCallback<V>() {
            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
            }

            @Override
            public void onFailure(Throwable t) {
                // Logs the throwable with its stack trace at warn level; the failure is neither
                // rethrown nor passed on.
                LoggerFactory.getLogger(SilentFutureManager.class).warn("a future failed", t);
            }

            @Override
            public void onSuccess(V result) {
            }

            @Override
            public void onCancelled(V result) {
            }

            @Override
            public void onErrorIntercepted(Throwable intercept) {
            }

            @Override
            public void onProgress(Object newValue) {
            }
        });
    }

    @Override
    public void dismiss() {
    }

    /**
     * Only forwards the future and the callback to the base builder.
     */
    private static class SilentEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {
        SilentEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> callback) {
            super(future, callback);
        }
    }
}
