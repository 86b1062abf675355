/*
 * Hands out a new dialog builder on each call. The message, content and progress builders are
 * built on the given context. The error builder comes from the android standard package and takes
 * no context.
 */
package de.brilaro.android.views.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.DialogBuilderArray;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogBuilderProgress;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;

/**
 * The app's dialog look: the android standard dialogs.
 */
public class DefaultDialogBuilderArray implements DialogBuilderArray {
    @Override
    public DialogBuilderMessage newDialogBuilderMessage(Context context) {
        return new DialogBuilderMessage(context);
    }

    @Override
    public DialogBuilderContent newDialogBuilderContent(Context context) {
        return new DialogBuilderContent(context);
    }

    @Override
    public DialogBuilderProgress newDialogBuilderProgress(Context context) {
        return new DialogBuilderProgress(context);
    }

    @Override
    public DialogBuilderError newDialogBuilderError() {
        // Unlike the others, this builder gets no context.
        return new DefaultDialogBuilderError();
    }
}
