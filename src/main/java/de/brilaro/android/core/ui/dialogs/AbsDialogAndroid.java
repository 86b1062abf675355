package de.brilaro.android.core.ui.dialogs;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Dialog} drawn as an android alert dialog.
 */
public abstract class AbsDialogAndroid implements Dialog {
    protected final AlertDialog mDialog;
    private ListenerOnDismiss mListenerOnDismiss;
    /**
     * the listener given to the builder; it stays when a caller sets its own listener
     */
    private ListenerOnDismiss mBuilderListenerOnDismiss;
    private Runnable mListenerOnCanceled;
    private boolean mCanceled;
    private List<DialogBuilder.Button> mButtons = new ArrayList<>();

    protected AbsDialogAndroid(AlertDialog dialog) {
        mDialog = dialog;
        mDialog.setOnCancelListener(d -> {
            mCanceled = true;
            if (mListenerOnCanceled != null) {
                mListenerOnCanceled.run();
            }
        });
        mDialog.setOnDismissListener(d -> {
            if (mBuilderListenerOnDismiss != null) {
                mBuilderListenerOnDismiss.onDismiss(this, mCanceled);
            }
            if (mListenerOnDismiss != null) {
                mListenerOnDismiss.onDismiss(this, mCanceled);
            }
        });
    }

    /**
     * Gives the buttons their listeners; the android dialog has created them in show().
     */
    private void bindButtons() {
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < mButtons.size() && i < which.length; i++) {
            View b = mDialog.getButton(which[i]);
            OnClickListener l = mButtons.get(i).listener;
            if (b != null) {
                b.setOnClickListener(v -> {
                    if (l != null) {
                        l.onClick(this);
                    }
                });
            }
        }
    }

    void setButtons(List<DialogBuilder.Button> buttons) {
        mButtons = buttons;
    }

    void setBuilderOnDismissListener(ListenerOnDismiss dismissListener) {
        mBuilderListenerOnDismiss = dismissListener;
    }

    /**
     * Sets the caller's listener; it runs after the one given to the builder.
     */
    @Override
    public void setOnDismissListener(ListenerOnDismiss dismissListener) {
        mListenerOnDismiss = dismissListener;
    }

    /**
     * Runs when the user cancels the dialog (back key, touch outside).
     */
    public void setListenerOnCanceled(Runnable listener) {
        mListenerOnCanceled = listener;
    }

    @Override
    public Dialog dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        return this;
    }

    @Override
    public boolean isShowing() {
        return mDialog.isShowing();
    }

    @Override
    public Dialog show() {
        mCanceled = false;
        mDialog.show();
        bindButtons();
        return this;
    }

    /**
     * @return the android dialog that draws this one
     */
    public AlertDialog getAndroidDialog() {
        return mDialog;
    }
}
