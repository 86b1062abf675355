package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * Makes the builders of one dialog look; chosen through
 * {@link DialogBuilderFactory#setDialogBuilderArray(Class)}.
 */
public interface DialogBuilderArray {
    DialogBuilderMessage newDialogBuilderMessage(Context context);

    DialogBuilderContent newDialogBuilderContent(Context context);

    DialogBuilderProgress newDialogBuilderProgress(Context context);

    DialogBuilderError newDialogBuilderError();
}
