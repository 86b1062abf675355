/*
 * Draws a filled round bullet, sized from the paint's text size, at the start of a paragraph
 * within a fixed margin.
 */
package de.brilaro.cewe.applib.core.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A list bullet whose size follows the text size (a fifth of it as radius), followed by a gap.
 */
public class VariableSizeBulletSpan implements LeadingMarginSpan {
    private final int mGapWidth;

    public VariableSizeBulletSpan(int gapWidth) {
        mGapWidth = gapWidth;
    }

    private static float radius(Paint paint) {
        // Text size 40 gives radius 8, a bullet 16 pixels wide.
        return paint.getTextSize() / 5f;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The margin is the gap alone, whatever the bullet's size.
        return mGapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // Only the line where the span starts gets a bullet, so wrapped lines stay blank.
        if (!(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        float r = radius(paint);
        // Centered two radii from x in the text direction and at mid-height of the line; the
        // caller's paint style is restored after.
        canvas.drawCircle(x + dir * r * 2, (top + bottom) / 2f, r, paint);
        paint.setStyle(style);
    }
}
