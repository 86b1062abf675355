/*
 * Shows a picked colour against the one it replaces. The old colour is fixed at construction;
 * setColor changes only the new one and redraws. onDraw lays a chequer of white and light grey
 * cells, paints the new colour over the upper half and the old over the lower, then strokes a
 * frame in the frame colour.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Shows the colour being picked next to the one it replaces: the upper half the new colour, the
 * lower half the old one, each over a chequered ground so transparency shows.
 */
public class NewCurrentColorView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mOldColor;
    private final int mFrameColor;
    private int mColor;

    public NewCurrentColorView(Context context, int currentColor, int frameColor) {
        super(context);
        mOldColor = currentColor;
        mColor = currentColor;
        mFrameColor = frameColor;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 48 dp square unless the parent's spec caps or fixes a side.
        int size = UIProperties.dipToPix(48f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // At least 1 pixel, so that both loops always advance.
        int cell = Math.max(1, UIProperties.dipToPix(6f));
        for (int y = 0; y < h; y += cell) {
            for (int x = 0; x < w; x += cell) {
                // Cells alternate by the sum of their column and row. The cell at (0, 0) is white;
                // the ones at (cell, 0) and (0, cell) are grey.
                mPaint.setColor(((x / cell + y / cell) % 2 == 0) ? Color.WHITE : Color.LTGRAY);
                // The min clips the last row and column of cells at the view's edge.
                canvas.drawRect(x, y, Math.min(w, x + cell), Math.min(h, y + cell), mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawRect(0, 0, w, h / 2f, mPaint);
        mPaint.setColor(mOldColor);
        canvas.drawRect(0, h / 2f, w, h, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mFrameColor);
        // Using w - 1 and h - 1 keeps the right and bottom strokes inside the view.
        canvas.drawRect(0, 0, w - 1, h - 1, mPaint);
        // Fill is restored so the chequer of the next draw is filled, not outlined.
        mPaint.setStyle(Paint.Style.FILL);
    }
}
