package de.brilaro.cewe.applib.core.ui.help;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.StringRes;

/**
 * One help page: its text and the area of the screen it explains, which is lit up over the dimmed
 * background.
 */
public class DynamicHelpPageDefinition {
    private final int mHelpTextRes;
    private final RectF mHighlightBoundaries;

    public DynamicHelpPageDefinition(@StringRes int helpTextRes, RectF highlightBoundaries) {
        mHelpTextRes = helpTextRes;
        mHighlightBoundaries = highlightBoundaries;
    }

    @StringRes
    public int getHelpTextRes() {
        return mHelpTextRes;
    }

    public RectF getHighlightBoundaries() {
        return mHighlightBoundaries;
    }

    public void drawHighlight(Canvas canvas, Paint paint) {
        canvas.drawRect(mHighlightBoundaries, paint);
    }
}
