/*
 * A vertical, centered column: a fixed note text over a horizontal progress bar on a 0 to 100
 * scale, whose width comes from a dimension resource. Both setters post their view changes to the
 * main thread through main.run, so background work can report progress directly.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;

/**
 * A note and a progress bar below it, as the setup screens show them.
 */
public class ViewSetupProgress extends LinearLayout {
    private final ProgressBar mProgress;

    public ViewSetupProgress(Context context, int textRes) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        TextView text = new TextView(context);
        text.setText(textRes);
        text.setGravity(Gravity.CENTER);
        addView(text);

        // The horizontal style attribute gives a bar with a fill level instead of the default
        // spinner.
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100);
        addView(mProgress, new LayoutParams(getResources().getDimensionPixelSize(R.dimen.setup_progress_width), LayoutParams.WRAP_CONTENT));
    }

    /**
     * May be called from any thread.
     *
     * @param progress 0..1
     */
    public void setProgress(float progress, boolean indeterminate) {
        main.run(() -> {
            mProgress.setIndeterminate(indeterminate);
            // The fraction maps onto the 0..100 scale: 0.375 becomes 37.5, rounded to 38.
            mProgress.setProgress(Math.round(progress * 100));
        });
    }

    public void setProgressVisible(boolean visible) {
        // INVISIBLE, not GONE, keeps the bar's space, so the note does not shift when the bar
        // hides.
        main.run(() -> mProgress.setVisibility(visible ? VISIBLE : INVISIBLE));
    }
}
