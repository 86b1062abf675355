/*
 * Draws a double-headed arrow across its bounds, running along the longer side (a square counts as
 * horizontal). When a text is set, it also draws a bubble drawable with that text centred on the
 * line. The setters only change the two paints or the fields and call invalidateSelf. draw
 * rebuilds the path and the bubble layout from the current bounds on every call. measureText and
 * measureBubble use the same sizing that draw uses, so callers can size the bounds to fit the
 * bubble before drawing.
 */
package de.brilaro.cewe.applib.core.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A double arrow along its bounds (horizontal if they are wider than high, else vertical) with a
 * text in a bubble on it, e.g. a measure.
 */
public class ArrowDrawable extends Drawable {
    /**
     * Only a horizontal arrow uses this; a vertical one centres the bubble across on its line.
     */
    private final int   mBubbleXPercent;
    /**
     * Only a vertical arrow uses this; a horizontal one centres the bubble across on its line.
     */
    private final int   mBubbleYPercent;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each barb reaches half of this along and half across the line, so the default 20 gives barbs
     * of 10 px each way.
     */
    private float       mTipSize   = 20;
    private String      mText      = "";
    private Drawable    mBubble;
    /**
     * A copy of the text bounds the bubble is sized for; null means the bubble follows the current
     * text.
     */
    private Rect        mFixedTextSize;

    /**
     * @param bubbleXPercent where the bubble sits across the bounds' width (0 left .. 100 right)
     * @param bubbleYPercent where the bubble sits across the bounds' height (0 top .. 100 bottom)
     */
    public ArrowDrawable(int bubbleXPercent, int bubbleYPercent) {
        mBubbleXPercent = bubbleXPercent;
        mBubbleYPercent = bubbleYPercent;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    public void setStrokeWidth(float width) {
        mLinePaint.setStrokeWidth(width);
        invalidateSelf();
    }

    public void setLineColor(int color) {
        mLinePaint.setColor(color);
        invalidateSelf();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidateSelf();
    }

    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);
        invalidateSelf();
    }

    public void setTipSize(float size) {
        mTipSize = size;
        invalidateSelf();
    }

    public void setTextBubbleDrawable(Drawable bubble) {
        mBubble = bubble;
        invalidateSelf();
    }

    public void setText(String text) {
        // Keeps mText non-null, so draw and measureText can call isEmpty and length on it
        // directly.
        mText = text == null ? "" : text;
        invalidateSelf();
    }

    /**
     * Makes the bubble as big as for a text of these bounds, whatever the text (null: fit the text).
     */
    public void setFixedBubbleSize(Rect textBounds) {
        // Copied, so later changes to the caller's Rect do not resize the bubble.
        mFixedTextSize = textBounds == null ? null : new Rect(textBounds);
        invalidateSelf();
    }

    /**
     * The bounds of the current text.
     */
    public Rect measureText() {
        Rect r = new Rect();
        // Uses the text paint's current size, so call setTextSize before measuring.
        mTextPaint.getTextBounds(mText, 0, mText.length(), r);
        return r;
    }

    /**
     * The size of the bubble (its text plus the bubble's padding), at 0,0.
     */
    public Rect measureBubble() {
        // A fixed size replaces the measured text. For example, fixed bounds 0,0,80,30 with a
        // padding of 10 on every side give a bubble of 100 by 50 whatever the text.
        Rect text = mFixedTextSize != null ? mFixedTextSize : measureText();
        Rect padding = new Rect();
        // Without a bubble drawable the padding stays zero and the bubble is the size of the text
        // alone.
        if (mBubble != null) {
            mBubble.getPadding(padding);
        }
        return new Rect(0, 0, text.width() + padding.left + padding.right, text.height() + padding.top + padding.bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Width equal to height draws a horizontal arrow.
        boolean horizontal = b.width() >= b.height();
        float x1, y1, x2, y2;
        if (horizontal) {
            x1 = b.left;
            x2 = b.right;
            y1 = y2 = b.exactCenterY();
        } else {
            y1 = b.top;
            y2 = b.bottom;
            x1 = x2 = b.exactCenterX();
        }
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        // Each barb runs t along and t across the line; with tip size 20 the left barbs start at
        // x1+10, y1-10 and x1+10, y1+10.
        float t = mTipSize / 2f;
        if (horizontal) {
            path.moveTo(x1 + t, y1 - t);
            path.lineTo(x1, y1);
            path.lineTo(x1 + t, y1 + t);
            path.moveTo(x2 - t, y2 - t);
            path.lineTo(x2, y2);
            path.lineTo(x2 - t, y2 + t);
        } else {
            // The top tip opens downward and the bottom tip upward, so both point away from the
            // middle.
            path.moveTo(x1 - t, y1 + t);
            path.lineTo(x1, y1);
            path.lineTo(x1 + t, y1 + t);
            path.moveTo(x2 - t, y2 - t);
            path.lineTo(x2, y2);
            path.lineTo(x2 + t, y2 - t);
        }
        canvas.drawPath(path, mLinePaint);

        // With no text only the arrow and its tips are drawn.
        if (mText.isEmpty()) {
            return;
        }
        Rect bubble = measureBubble();
        // Integer arithmetic: bounds 0..200 wide at 25 percent give cx 50. The coordinate across
        // the line is then replaced by the line's own, so the bubble always sits on the arrow.
        int cx = b.left + b.width() * mBubbleXPercent / 100;
        int cy = b.top + b.height() * mBubbleYPercent / 100;
        if (horizontal) {
            cy = (int) y1;
        } else {
            cx = (int) x1;
        }
        // Centres the bubble on cx, cy; for odd sizes the halves round down.
        bubble.offsetTo(cx - bubble.width() / 2, cy - bubble.height() / 2);
        Rect padding = new Rect();
        if (mBubble != null) {
            mBubble.getPadding(padding);
            // The bubble drawable is drawn before the text so that the text lies on top of it.
            mBubble.setBounds(bubble);
            mBubble.draw(canvas);
        }
        Rect text = measureText();
        // Centres the text in the bubble's content area. Subtracting text.left and text.top turns
        // the bounds into the origin and baseline that drawText expects. For example, text bounds
        // with top -20 and height 25, in content 45 high, put the baseline 10 + 20 = 30 below the
        // content's top.
        float tx = bubble.left + padding.left + (bubble.width() - padding.left - padding.right - text.width()) / 2f - text.left;
        float ty = bubble.top + padding.top + (bubble.height() - padding.top - padding.bottom - text.height()) / 2f - text.top;
        canvas.drawText(mText, tx, ty, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mLinePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mLinePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since only the line, the tips and the bubble cover
        // pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
