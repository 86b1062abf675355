/*
 * Narrows its content to a share of the available width, taking the landscape or portrait share
 * from the current configuration on each measure. The content is added centered horizontally.
 * onMeasure rewrites each child's layout width before the normal FrameLayout measure runs.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows its content centered in a share of its width (e.g. 60% in landscape).
 */
public class ViewPercentContentHor extends FrameLayout {
    /**
     * The share of the width (0..1) that the content gets.
     */
    public static class ContentParams {
        /**
         * 1 means the full width; onMeasure acts only on values strictly between 0 and 1.
         */
        public float widthPercentLandscape = 1f;
        public float widthPercentPortrait  = 1f;
    }

    private final ContentParams mParams;

    public ViewPercentContentHor(Context context, View content, ContentParams params) {
        super(context);
        mParams = params;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float share = landscape ? mParams.widthPercentLandscape : mParams.widthPercentPortrait;
        // An unspecified width mode, or a share of 0 or less or 1 or more, leaves child widths as
        // they are; e.g. width 1000 px and share 0.6 give content 600 px.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && share > 0 && share < 1) {
            int content = Math.round(width * share);
            for (int i = 0; i < getChildCount(); i++) {
                LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
                lp.width = content;
            }
        }
        // Runs after the widths are rewritten so the base measure uses the new child widths.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
