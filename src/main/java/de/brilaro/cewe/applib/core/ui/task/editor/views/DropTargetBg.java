/*
 * Draws a drop target into its bounds: a square icon centred above a strip kept for a caption, a
 * short text centred on the icon, and the caption centred below it. Setting either text redraws
 * it. Alpha reaches the icon and both texts, but a colour filter reaches only the icon.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Background of a drop target while something is dragged: an icon with a short text on it (e.g.
 * a page number) and a caption below.
 */
public class DropTargetBg extends Drawable {
    private final Drawable mIcon;
    private final Paint mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();
    private String mInnerText = "";
    private String mOuterText = "";

    public DropTargetBg(Context context, int iconResId) {
        mIcon = context.getResources().getDrawable(iconResId);
        mInnerPaint.setColor(Color.BLACK);
        mInnerPaint.setTextSize(UIProperties.dipToPix(14f));
        mOuterPaint.setColor(Color.WHITE);
        mOuterPaint.setTextSize(UIProperties.dipToPix(14f));
    }

    public void setInnerText(String text) {
        // Null becomes the empty string, so draw can measure and draw the text without a check.
        mInnerText = text == null ? "" : text;
        invalidateSelf();
    }

    public void setOuterText(String text) {
        mOuterText = text == null ? "" : text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The caption strip is one and a half text sizes tall, and the icon gets the largest
        // square that fits the width and the height left above the strip, never below zero. With
        // bounds 100 x 140 and a text size of 14 px: textHeight 21, size min(100, 119) = 100, left
        // 0, top (140 - 21 - 100) / 2 = 9.
        int textHeight = (int) (mOuterPaint.getTextSize() * 1.5f);
        int size = Math.max(0, Math.min(b.width(), b.height() - textHeight));
        int left = b.centerX() - size / 2;
        int top = b.top + (b.height() - textHeight - size) / 2;
        if (mIcon != null) {
            mIcon.setBounds(left, top, left + size, top + size);
            mIcon.draw(canvas);
        }
        mInnerPaint.getTextBounds(mInnerText, 0, mInnerText.length(), mTextBounds);
        // Subtracting the exact centre of the measured text bounds puts the centre of the glyphs,
        // not the baseline, on the centre of the icon.
        canvas.drawText(mInnerText, b.centerX() - mTextBounds.exactCenterX(), top + size / 2f - mTextBounds.exactCenterY(),
                mInnerPaint);
        mOuterPaint.getTextBounds(mOuterText, 0, mOuterText.length(), mTextBounds);
        // The caption baseline sits 0.8 strip heights below the icon; in the example above that is
        // 9 + 100 + 16.8 = 125.8.
        canvas.drawText(mOuterText, b.centerX() - mTextBounds.exactCenterX(), top + size + textHeight * 0.8f, mOuterPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mInnerPaint.setAlpha(alpha);
        mOuterPaint.setAlpha(alpha);
        if (mIcon != null) {
            mIcon.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mIcon != null) {
            mIcon.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
