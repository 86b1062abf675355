/*
 * Draws one circle per page in a single row, filled for the active index and outlined for the
 * rest, and sizes itself from the dot count.
 */
package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A row of dots, one per help page; the dot of the active page is filled.
 */
public class DynamicHelpDotNavigation extends View {
    private final int mDotSize = UIProperties.dipToPix(8);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDotCount;
    private int mActiveDot;

    public DynamicHelpDotNavigation(Context context) {
        super(context);
        mPaint.setColor(Color.DKGRAY);
    }

    /**
     * The measured width depends on the count, so a layout pass is requested as well as a redraw.
     */
    public void setDotCount(int dotCount) {
        mDotCount = dotCount;
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int activeDot) {
        mActiveDot = activeDot;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // each dot takes twice its size, the gap included
        int width = resolveSize(mDotCount * mDotSize * 2, widthMeasureSpec);
        // If dipToPix(8) gives 8, three dots ask for 48 by 16 pixels, and resolveSize may shrink
        // that to what the parent allows.
        int height = resolveSize(mDotSize * 2, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = mDotSize / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < mDotCount; i++) {
            mPaint.setStyle(i == mActiveDot ? Paint.Style.FILL : Paint.Style.STROKE);
            // Dot i is centred in the middle of its cell, which is twice the dot size wide. With
            // size 8 the centres fall at 8, 24 and 40.
            canvas.drawCircle(mDotSize * (2 * i + 1), cy, radius, mPaint);
        }
    }
}
