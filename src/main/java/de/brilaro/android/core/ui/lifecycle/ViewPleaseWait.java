package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A busy indicator with an optional text below it. Without a progress value the indicator spins;
 * {@link #setProgress(float)} (0..1) turns it into a determinate one.
 */
public class ViewPleaseWait extends LinearLayout {
    private final ProgressBar mSpinner;
    private final ProgressBar mBar;
    private final TextView mText;

    public ViewPleaseWait(Context context) {
        this(context, Color.DKGRAY);
    }

    public ViewPleaseWait(Context context, int textColor) {
        this(context, UIProperties.dipToPix(48f), UIProperties.dipToPix(48f), 14);
        setTextColor(textColor);
    }

    /**
     * @param width    width of the indicator in pixels
     * @param height   height of the indicator in pixels
     * @param textSize text size in sp
     */
    public ViewPleaseWait(Context context, int width, int height, float textSize) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        addView(mSpinner, new LayoutParams(width, height));
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setMax(1000);
        mBar.setVisibility(GONE);
        addView(mBar, new LayoutParams(Math.max(width, UIProperties.dipToPix(120f)), LayoutParams.WRAP_CONTENT));
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        mText.setVisibility(GONE);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param progress 0..1; a negative value goes back to the spinning indicator
     */
    public void setProgress(float progress) {
        if (progress < 0) {
            mBar.setVisibility(GONE);
            mSpinner.setVisibility(VISIBLE);
            return;
        }
        mSpinner.setVisibility(GONE);
        mBar.setVisibility(VISIBLE);
        mBar.setProgress(Math.round(Math.min(1f, progress) * mBar.getMax()));
    }

    public void setText(CharSequence text) {
        mText.setText(text);
        mText.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public CharSequence getText() {
        return mText.getText();
    }

    public void setTextColor(int color) {
        mText.setTextColor(color);
    }
}
