/*
 * Shows a line of status text above a horizontal progress bar, stacked vertically and centered
 * inside 20 dip of padding. Callers pass both the text and a fraction through updateText, which
 * maps the fraction onto the bar's integer scale.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The order's progress without previews: what is being done and how far (a bar of 0..1).
 */
public class ViewProgress extends LinearLayout {
    /**
     * The bar's integer scale: with 1000 steps, a fraction shows to a tenth of a percent.
     */
    private static final int MAX = 1000;
    private final TextView mText;
    private final ProgressBar mBar;

    public ViewProgress(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = UIProperties.dipToPix(20);
        setPadding(pad, pad, pad, pad);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setMax(MAX);
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param progress of the current stage, 0..1 (clamped)
     */
    public void updateText(String text, float progress) {
        mText.setText(text);
        // The fraction is clamped first, then scaled and rounded. For example, 0.4567 gives
        // round(456.7) = 457, 1.3 clamps to 1 and gives 1000, and -0.2 gives 0.
        mBar.setProgress(Math.round(Math.max(0f, Math.min(1f, progress)) * MAX));
    }
}
