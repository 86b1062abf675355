package de.brilaro.android.core.ui.dialogs.androidstandard.progress;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The body of a dialog that waits for running work: an optional message and a progress bar,
 * spinning while the progress is unknown.
 */
public class ViewProgressTaskList extends LinearLayout {
    private static final int MAX = 1000;
    private final ProgressBar mSpinner;
    private final ProgressBar mBar;
    private final TextView mMessage;

    /**
     * Whether the user may cancel the work.
     */
    public enum TaskType {
        CANCELABLE,
        NOT_CANCELABLE
    }

    public ViewProgressTaskList(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = UIProperties.GetPadding();
        setPadding(pad, pad, pad, pad);
        mMessage = new TextView(context);
        mMessage.setVisibility(GONE);
        addView(mMessage);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        addView(mSpinner);
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setMax(MAX);
        mBar.setVisibility(GONE);
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(message == null ? GONE : VISIBLE);
    }

    /**
     * @param progress 0..1, or negative while unknown
     */
    public void setProgress(float progress) {
        boolean known = progress >= 0;
        mSpinner.setVisibility(known ? GONE : VISIBLE);
        mBar.setVisibility(known ? VISIBLE : GONE);
        if (known) {
            mBar.setProgress(Math.round(Math.min(1f, progress) * MAX));
        }
    }
}
