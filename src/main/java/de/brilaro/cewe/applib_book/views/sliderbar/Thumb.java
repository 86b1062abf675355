/*
 * Draws the slider bar's thumb as a white disc with a grey 2-pixel ring. It is measured as a
 * square whose side is the smaller of the two sizes the parent offers.
 */
package de.brilaro.cewe.applib_book.views.sliderbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The thumb of a slider bar: a round knob that takes the largest square that its parent allows.
 */
class Thumb extends View {
    private final Paint mFill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

    Thumb(Context context) {
        super(context);
        mFill.setColor(Color.WHITE);
        mBorder.setColor(Color.GRAY);
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used, not their modes, so a spec of size 0 gives a thumb
        // of size 0.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on the circle's edge, so the radius is cut by the full stroke width
        // to keep the ring inside the view. A 40-pixel thumb gets a radius of 18.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mBorder.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mFill);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mBorder);
    }
}
