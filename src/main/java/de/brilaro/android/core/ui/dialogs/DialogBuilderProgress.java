/*
 * Builds a progress dialog whose body is a horizontal ProgressBar under an optional message.
 * create resolves the message against the builder's context, sets the bar's indeterminate flag and
 * padding, and passes the same bar into DialogProgress, so later progress updates reach the widget
 * that is drawn.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.widget.ProgressBar;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;

/**
 * Builds a {@link DialogProgress}.
 */
public class DialogBuilderProgress extends DialogBuilder<DialogBuilderProgress, DialogProgress> {
    private boolean mIndeterminate;
    private TextRes mMessage;

    public DialogBuilderProgress(Context context) {
        super(context);
    }

    public DialogBuilderProgress setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        return this;
    }

    public DialogBuilderProgress setMessage(TextRes message) {
        mMessage = message;
        return this;
    }

    public DialogBuilderProgress setMessage(CharSequence message) {
        return setMessage(TextRes.from(message));
    }

    @Override
    public DialogProgress create() {
        android.app.AlertDialog.Builder b = newAlertBuilder();
        if (mMessage != null) {
            b.setMessage(mMessage.getText(getContext()));
        }
        // The horizontal style attribute gives a bar that can show a value; the plain ProgressBar
        // style is a spinner.
        ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(mIndeterminate);
        int pad = UIProperties.GetPadding();
        bar.setPadding(pad, pad, pad, pad);
        b.setView(bar);
        return bind(new DialogProgress(b.create(), bar));
    }
}
