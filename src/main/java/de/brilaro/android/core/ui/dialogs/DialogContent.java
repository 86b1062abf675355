package de.brilaro.android.core.ui.dialogs;

import android.app.AlertDialog;
import android.view.View;

/**
 * A dialog showing a view of the caller.
 */
public class DialogContent extends AbsDialogAndroid {
    private final View mContent;

    public DialogContent(AlertDialog dialog, View content) {
        super(dialog);
        mContent = content;
    }

    public View getContent() {
        return mContent;
    }
}
