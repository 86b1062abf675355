/*
 * Ties a running Future to a UI-side action. prepare wraps the future in a builder whose callback
 * calls onBegin when it is attached. The same callback calls onEnd on success, failure,
 * cancellation or an intercepted error. A failure also prints the stack trace and shows an
 * exception dialog through the controller, with retry and cancel tasks taken from the builder.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

public class CustomActionFutureManager implements FutureManager {

    private final UIController mController;
    private final CustomAction mAction;

    /**
     * Hooks that bracket a future's run: only attachment reaches onBegin, while several outcomes
     * reach onEnd.
     */
    public static interface CustomAction {
        void onBegin();

        void onEnd();
    }

    public CustomActionFutureManager(UIController controller,
            CustomAction action) {
        mAction = action;
        mController = controller;
    }

    /**
     * Without an action, only the failure dialog remains.
     */
    public CustomActionFutureManager(UIController controller) {
        this(controller, null);
    }

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(final Future<V> future) {
        return new MyEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
            // Set in onAttached and read by onFailure, so attachment has to happen before any
            // failure is reported.
            private FutureEnvironmentBuilder<V> mBuilder;

            @Override
            public void onProgress(Object progress) {
            }

            @Override
            public void onSuccess(V result) {
                if (mAction != null) {
                    mAction.onEnd();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (mAction != null) {
                    mAction.onEnd();
                }
                t.printStackTrace();
                DefaultFutureManager.showExceptionDialog(mController, t,
                        mBuilder.getFutureFailedTryAgainTask(),
                        mBuilder.getFutureFailedCancelTask(), null);
            }

            @Override
            public void onCancelled(V result) {
                if (mAction != null) {
                    mAction.onEnd();
                }
            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                mBuilder = builder;
                if (mAction != null) {
                    mAction.onBegin();
                }
            }

            @Override
            public void onErrorIntercepted(Throwable t) {
                if (mAction != null) {
                    mAction.onEnd();
                }
            }
        });
    }

    @Override
    public void dismiss() {
    }

    /**
     * Exists only to reach the builder's protected constructor.
     */
    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {

        protected MyEnvironmentBuilder(Future<V> future,
                FutureManagerCallback<V> callback) {
            super(future, callback);
        }
    }
}
