/*
 * Builds the error dialog through DefaultFutureManager.showExceptionDialog when the context has a
 * UIController. Without one, it falls back to the inherited default dialog only if the catch-all
 * flag is set, and otherwise returns null. A retry flag, shared by the run-again callback and the
 * dismiss listener, tells the close callback whether the dialog ended without a retry.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dialog builders that are CEWE specific (collecting infos, analytics, etc)
 * One dialog builder for different types of errors is used. (Instead of the
 * DefaultDialogBuilderError)
 */
public class CEWEErrorDialogBuilder extends DefaultDialogBuilderError {

    @Override
    protected Dialog createDefault() {
        UIController uiController = UIController.getInstance(getContext());
        if(uiController == null) {
            if(mEnableCatchAllDialog) {
                return super.createDefault();
            }
            return null;
        }
        // An error object is turned into an exception only when no throwable was set, so an
        // explicit throwable wins.
        if(mThrowable == null && mErr != null)
        {
            mThrowable = mErr.asException();
        }
        // A holder is needed because lambdas can capture only effectively final locals; the
        // run-again callback sets it and onDismiss reads it.
        AtomicBoolean retry = new AtomicBoolean(false);
        // When mRunAgain is null, null is passed in place of the retry callback.
        return DefaultFutureManager.showExceptionDialog(uiController, mEnableCatchAllDialog, mThrowable, mRunAgain != null ? () -> {
            retry.set(true);
            mRunAgain.run();
        } : null, () -> {}, new Dialog.ListenerOnDismiss() {
            @Override
            public void onDismiss(Dialog dialog, boolean modalByUser) {
                // True only if run-again was never triggered; after a retry the close callback
                // receives false.
                boolean wasClear = retry.get() == false;

                if(mRunClose != null)
                {
                    mRunClose.run(wasClear);
                }
            }

        });
    }
}
