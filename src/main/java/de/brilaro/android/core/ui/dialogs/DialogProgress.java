/*
 * Drives the ProgressBar of a progress dialog on a fixed scale from 0 to MAX. Each update is
 * posted to the bar's own message queue, so callers on any thread can set it.
 */
package de.brilaro.android.core.ui.dialogs;

import android.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * A dialog showing the progress of running work.
 */
public class DialogProgress extends AbsDialogAndroid {
    private static final int MAX = 1000;
    private final ProgressBar mBar;

    public DialogProgress(AlertDialog dialog, ProgressBar bar) {
        super(dialog);
        mBar = bar;
        mBar.setMax(MAX);
    }

    public void setIndeterminate(boolean indeterminate) {
        mBar.post(() -> mBar.setIndeterminate(indeterminate));
    }

    /**
     * @param progress 0..1
     */
    public void setProgress(float progress) {
        // Clamps to 0..1 and then scales, so 0.4567 becomes 457 and 1.3 becomes 1000.
        int p = Math.round(Math.max(0f, Math.min(1f, progress)) * MAX);
        mBar.post(() -> mBar.setProgress(p));
    }

    public void setMessage(CharSequence message) {
        mDialog.setMessage(message);
    }
}
