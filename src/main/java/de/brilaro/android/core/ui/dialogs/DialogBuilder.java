package de.brilaro.android.core.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.TextRes;

/**
 * What all dialog builders share: title, buttons (at most three are drawn: positive, negative,
 * neutral, in the order added), cancelability and the dismiss listener. A button does not close
 * the dialog by itself; its listener decides.
 */
public abstract class DialogBuilder<B extends DialogBuilder<B, D>, D extends Dialog> {
    private final Context mContext;
    private TextRes mTitle;
    private boolean mCancelable = true;
    private Dialog.ListenerOnDismiss mOnDismiss;
    private final List<Button> mButtons = new ArrayList<>();
    private std.RefObject<? super D> mDialogRef;

    static final class Button {
        final TextRes text;
        final OnClickListener listener;

        Button(TextRes text, OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    protected DialogBuilder(Context context) {
        mContext = context;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public Context getContext() {
        return mContext;
    }

    public B setTitle(TextRes title) {
        mTitle = title;
        return self();
    }

    public B setTitle(int title) {
        return setTitle(TextRes.from(title));
    }

    public B setTitle(CharSequence title) {
        return setTitle(TextRes.from(title));
    }

    public B setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    public B setOnDismissListener(Dialog.ListenerOnDismiss listener) {
        mOnDismiss = listener;
        return self();
    }

    public B addButton(TextRes text, OnClickListener listener) {
        mButtons.add(new Button(text, listener));
        return self();
    }

    public B addButton(int text, OnClickListener listener) {
        return addButton(TextRes.from(text), listener);
    }

    public B addButton(CharSequence text, OnClickListener listener) {
        return addButton(TextRes.from(text), listener);
    }

    public B addButtonOk(OnClickListener listener) {
        return addButton(android.R.string.ok, listener);
    }

    /**
     * Like addButtonOk(listener); dialogRef receives the dialog once it is created.
     */
    public B addButtonOk(OnClickListener listener, std.RefObject<? super D> dialogRef) {
        mDialogRef = dialogRef;
        return addButtonOk(listener);
    }

    public B addButtonCancel(OnClickListener listener) {
        return addButton(android.R.string.cancel, listener);
    }

    public B addButtonClose(OnClickListener listener) {
        return addButton(de.brilaro.android.core.R.string.android_button_close, listener);
    }

    public B addButtonYes(OnClickListener listener) {
        return addButton(android.R.string.yes, listener);
    }

    public B addButtonNo(OnClickListener listener) {
        return addButton(android.R.string.no, listener);
    }

    /**
     * Builds the dialog without showing it.
     */
    public abstract D create();

    /**
     * @return a builder holding title and cancelability; the body is the subclass's part
     */
    protected AlertDialog.Builder newAlertBuilder() {
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        if (mTitle != null) {
            b.setTitle(mTitle.getText(mContext));
        }
        b.setCancelable(mCancelable);
        // listeners are set after show, so that a click does not close the dialog on its own
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < mButtons.size() && i < which.length; i++) {
            CharSequence text = mButtons.get(i).text.getText(mContext);
            if (which[i] == AlertDialog.BUTTON_POSITIVE) {
                b.setPositiveButton(text, null);
            } else if (which[i] == AlertDialog.BUTTON_NEGATIVE) {
                b.setNegativeButton(text, null);
            } else {
                b.setNeutralButton(text, null);
            }
        }
        return b;
    }

    /**
     * Joins a built android dialog with the buttons and the dismiss listener of this builder.
     */
    @SuppressWarnings("unchecked")
    protected <T extends AbsDialogAndroid> T bind(T dialog) {
        dialog.setBuilderOnDismissListener(mOnDismiss);
        dialog.setButtons(new ArrayList<>(mButtons));
        if (mDialogRef != null) {
            ((std.RefObject<Object>) mDialogRef).set(dialog);
        }
        return dialog;
    }
}
