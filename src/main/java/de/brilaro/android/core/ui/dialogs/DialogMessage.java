/*
 * Wraps a built AlertDialog that shows a message; show is overridden only to return DialogMessage,
 * so chained calls keep the narrower type.
 */
package de.brilaro.android.core.ui.dialogs;

import android.app.AlertDialog;

/**
 * A dialog showing a message.
 */
public class DialogMessage extends AbsDialogAndroid {
    public DialogMessage(AlertDialog dialog) {
        super(dialog);
    }

    public void setMessage(CharSequence message) {
        mDialog.setMessage(message);
    }

    @Override
    public DialogMessage show() {
        super.show();
        return this;
    }
}
