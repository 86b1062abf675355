package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.concurrent.main;

/**
 * A frame that shows either a progress indicator while its content loads, or the content.
 */
public class LoadingFrame extends FrameLayout {

    public LoadingFrame(Context context) {
        super(context);
    }

    public LoadingFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the progress indicator instead of the content. May be called from any thread.
     */
    public void switchToLoadingView() {
        main.run(() -> {
            ProgressBar progress = new ProgressBar(getContext());
            progress.setIndeterminate(true);
            show(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        });
    }

    /**
     * Shows the view as the content. May be called from any thread.
     *
     * @param lp null to fill the frame
     */
    public void switchToView(View view, ViewGroup.LayoutParams lp) {
        main.run(() -> show(view, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
    }

    private void show(View view, ViewGroup.LayoutParams lp) {
        removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, lp);
    }
}
