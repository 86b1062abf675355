/*
 * Draws a TextView and then, if switched on, paints a filled bar of the chosen colour along its
 * bottom edge, over the text.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A text (e.g. a tab title) that can be underlined by a colored bar.
 */
public class LinedTextView extends TextView {
    private final Paint mLinePaint = new Paint();
    /**
     * False by default, so no bar is drawn until showUnderline(true) is called.
     */
    private boolean     mShowUnderline;

    public LinedTextView(Context context) {
        this(context, null);
    }

    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.FILL);
    }

    public void setUnderLineColor(int color) {
        mLinePaint.setColor(color);
    }

    /**
     * Only stores the flag; the bar appears or vanishes at the next redraw.
     */
    public void showUnderline(boolean show) {
        mShowUnderline = show;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowUnderline) {
            int h = getHeight();
            // The bar spans the full width and the bottom 3 dip, converted to pixels by dipToPix.
            canvas.drawRect(0, h - UIProperties.dipToPix(3), getWidth(), h, mLinePaint);
        }
    }
}
