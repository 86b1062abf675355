package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.views.dialogs.DefaultDialogBuilderArray;

/**
 * Hands out the dialog builders of the chosen {@link DialogBuilderArray}; until one is chosen,
 * those of {@link DefaultDialogBuilderArray}.
 */
public final class DialogBuilderFactory {
    private static final DialogBuilderFactory sInstance = new DialogBuilderFactory();

    private volatile DialogBuilderArray mArray = new DefaultDialogBuilderArray();

    private DialogBuilderFactory() {
    }

    public static DialogBuilderFactory getInstance() {
        return sInstance;
    }

    /**
     * @param arrayClass needs a constructor without arguments
     */
    public void setDialogBuilderArray(Class<? extends DialogBuilderArray> arrayClass) {
        try {
            mArray = arrayClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + arrayClass.getName(), e);
        }
    }

    public DialogBuilderMessage newDialogBuilderMessage(Context context) {
        return mArray.newDialogBuilderMessage(context);
    }

    public DialogBuilderContent newDialogBuilderContent(Context context) {
        return mArray.newDialogBuilderContent(context);
    }

    public DialogBuilderProgress newDialogBuilderProgress(Context context) {
        return mArray.newDialogBuilderProgress(context);
    }

    public DialogBuilderError newDialogBuilderError(Context context) {
        DialogBuilderError b = mArray.newDialogBuilderError();
        b.setContext(context);
        return b;
    }
}
