package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.views.dialogs.DefaultDialogBuilderArray;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableProgressFuture;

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

    /**
     * Shows a message with an OK button that closes it.
     *
     * @param title may be null (no title)
     * @return the dialog, shown
     */
    public static Dialog showMessageDialog(Context context, TextRes title, TextRes message) {
        return show(newMessage(context, title, message).addButtonOk(Dialog::dismiss).create());
    }

    /**
     * Shows a question with the buttons "yes" (first) and "no".
     *
     * @param title may be null (no title)
     * @param no    may be null (the button only closes the dialog)
     */
    public static Dialog showYesNoDialog(Context context, TextRes title, TextRes message, OnClickListener yes, OnClickListener no) {
        return show(newMessage(context, title, message).addButtonYes(orDismiss(yes)).addButtonNo(orDismiss(no)).create());
    }

    /**
     * Shows a question with the buttons "no" (first) and "yes".
     *
     * @param title may be null (no title)
     */
    public static Dialog showNoYesDialog(Context context, TextRes title, TextRes message, OnClickListener no, OnClickListener yes) {
        return show(newMessage(context, title, message).addButtonNo(orDismiss(no)).addButtonYes(orDismiss(yes)).create());
    }

    private static DialogBuilderMessage newMessage(Context context, TextRes title, TextRes message) {
        DialogBuilderMessage b = getInstance().newDialogBuilderMessage(context).setMessage(message);
        if (title != null) {
            b.setTitle(title);
        }
        return b;
    }

    private static Dialog show(Dialog d) {
        d.show();
        return d;
    }

    private static OnClickListener orDismiss(OnClickListener l) {
        return l != null ? l : Dialog::dismiss;
    }

    /**
     * Shows the progress of the work (0..1) until it ends; then the dialog closes, and a failure
     * is shown as an error.
     *
     * @return the dialog, shown
     */
    public static DialogProgress showProgressDialog(final Context context, TextRes title, TextRes message,
                                                    ListenableProgressFuture<Float, ?> work) {
        DialogBuilderProgress b = getInstance().newDialogBuilderProgress(context).setMessage(message).setIndeterminate(false);
        if (title != null) {
            b.setTitle(title);
        }
        final DialogProgress d = b.create();
        d.show();
        work.addCallbackProgress(new FutureProgressCallback<Float, Object>() {
            @Override
            public void onProgressUpdate(Float value) {
                main.run(() -> d.setProgress(value == null ? 0f : value));
            }

            @Override
            public void onSuccess(Object result) {
                main.run(d::dismiss);
            }

            @Override
            public void onFailure(Throwable t) {
                main.run(() -> {
                    d.dismiss();
                    Dlg.fixShowError(context, t, std.Optional.none());
                });
            }
        });
        return d;
    }
}
