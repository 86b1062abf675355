package de.brilaro.android.core.ui.dialogs.fullscreendialog;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.dialogs.Dialog;

/**
 * A dialog that covers the screen (or, where the builder allows, floats on a tablet), with a bar
 * holding the title, a back button and an optional confirm button. All shown full screen dialogs
 * close when the user interface state switches, except persistent ones.
 */
public class FullscreenDialog implements Dialog {
    private static final List<FullscreenDialog> sShowing = new ArrayList<>();

    private final android.app.Dialog mDialog;
    private ListenerOnDismiss mListenerOnDismiss;
    private boolean mPersistent;
    private boolean mAutoClosing;
    private boolean mCanceled;

    FullscreenDialog(android.app.Dialog dialog) {
        mDialog = dialog;
        mDialog.setOnCancelListener(d -> mCanceled = true);
        mDialog.setOnDismissListener(d -> {
            synchronized (sShowing) {
                sShowing.remove(this);
            }
            if (mListenerOnDismiss != null) {
                mListenerOnDismiss.onDismiss(this, mCanceled);
            }
            mAutoClosing = false;
        });
    }

    /**
     * Closes every shown full screen dialog that is not persistent.
     */
    public static void closeAllFullscreenDialogs() {
        List<FullscreenDialog> open;
        synchronized (sShowing) {
            open = new ArrayList<>(sShowing);
        }
        for (FullscreenDialog d : open) {
            if (!d.mPersistent) {
                d.mAutoClosing = true;
                d.dismiss();
            }
        }
    }

    /**
     * @return true while the dialog is being closed by {@link #closeAllFullscreenDialogs()}
     */
    public static boolean isAutoClosing(FullscreenDialog dialog) {
        return dialog != null && dialog.mAutoClosing;
    }

    /**
     * @param persistent true: a state switch does not close this dialog
     */
    public void setPersistent(boolean persistent) {
        mPersistent = persistent;
    }

    @Override
    public void setOnDismissListener(ListenerOnDismiss dismissListener) {
        mListenerOnDismiss = dismissListener;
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
        synchronized (sShowing) {
            if (!sShowing.contains(this)) {
                sShowing.add(this);
            }
        }
        mDialog.show();
        return this;
    }

    public android.app.Dialog getAndroidDialog() {
        return mDialog;
    }
}
