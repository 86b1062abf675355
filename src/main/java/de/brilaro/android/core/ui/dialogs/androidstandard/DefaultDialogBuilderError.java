/*
 * Chooses the look of the error dialog. A connection failure gets a content dialog holding
 * ViewErrorInternet, any other error a message dialog with a standard text plus the throwable's
 * message, and with the catch-all dialog disabled there is no dialog at all. Retry and close
 * buttons go onto whichever builder was chosen, and one dismiss listener decides afterwards what
 * to run.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.ViewErrorInternet;

import std.Lang;

/**
 * The standard error dialog: a failed connection (an {@link IOException} in the trace) shows
 * {@link ViewErrorInternet}, which finds out why; any other error shows its message.
 */
public class DefaultDialogBuilderError extends DialogBuilderError {

    @Override
    protected Dialog createDefault() {
        // Only the retry button sets this, so the dismiss listener can tell a retry from every
        // other way of closing.
        AtomicBoolean retry = new AtomicBoolean();
        DialogBuilder<?, ?> builder;
        if (mThrowable != null && Lang.traceContains(mThrowable, IOException.class)) {
            builder = new DialogBuilderContent(getContext())
                    .setTitle(R.string.android_error_title)
                    .setContent(new ViewErrorInternet(getContext(), mThrowable, mSourceNameProvider, mInternetErrorCallback));
        } else if (mEnableCatchAllDialog) {
            String detail = mThrowable == null ? null : mThrowable.getMessage();
            // A detail "timeout" gives the standard text, a blank line and then timeout; a null
            // detail leaves the standard text alone.
            String text = getContext().getString(R.string.android_error_message)
                    + (detail == null ? "" : "\n\n" + detail);
            builder = new DialogBuilderMessage(getContext())
                    .setTitle(R.string.android_error_title)
                    .setMessage(text);
        } else {
            return null;
        }
        if (mRunAgain != null) {
            builder.addButton(R.string.android_button_retry, d -> {
                retry.set(true);
                d.dismiss();
            });
        }
        builder.addButtonClose(Dialog::dismiss);
        // Runs on every dismiss; mRunClose receives aborted = true unless retry was pressed.
        builder.setOnDismissListener((d, byUser) -> {
            if (retry.get()) {
                mRunAgain.run();
            }
            if (mRunClose != null) {
                mRunClose.run(!retry.get());
            }
        });
        if (mTitle != null) {
            builder.setTitle(mTitle);
        }
        return builder.create();
    }
}
