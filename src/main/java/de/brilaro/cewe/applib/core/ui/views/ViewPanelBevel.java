/*
 * Draws a 1 dp rounded outline around its children, with a caption set into the top edge.
 * setCaptionSize sets the caption text size and the top padding together, so children start below
 * the caption. onDraw puts the outline's top at half the caption size, so the line runs through
 * the caption's middle. It then paints a white patch behind the caption text to break the line
 * there.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A panel with a rounded border and a caption in its top edge, around its children.
 */
public class ViewPanelBevel extends FrameLayout {
    private final Paint mBevelPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCaptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect         = new RectF();
    private String      mCaption      = "";

    public ViewPanelBevel(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this the outline and caption would never be
        // painted.
        setWillNotDraw(false);
        mBevelPaint.setStyle(Paint.Style.STROKE);
        mBevelPaint.setStrokeWidth(UIProperties.dipToPix(1));
        setCaptionSize(UIProperties.dipToPix(14));
    }

    public void setCaption(String caption) {
        mCaption = caption == null ? "" : caption;
        invalidate();
    }

    public void setBevelColor(int color) {
        mBevelPaint.setColor(color);
        invalidate();
    }

    public void setCaptionColor(int color) {
        mCaptionPaint.setColor(color);
        invalidate();
    }

    /**
     * @param size in pixels; the children start below the caption
     */
    public void setCaptionSize(int size) {
        mCaptionPaint.setTextSize(size);
        int p = UIProperties.dipToPix(8);
        // Top padding is the caption size plus 8 dp; e.g. size 42 px and p 24 px give 66 px above
        // the children.
        setPadding(p, size + p, p, p);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mCaptionPaint.getTextSize() / 2f;
        float stroke = mBevelPaint.getStrokeWidth();
        // Inset by the stroke width on the left, right and bottom so the stroke is not clipped at
        // the view's edges.
        mRect.set(stroke, half, getWidth() - stroke, getHeight() - stroke);
        float r = UIProperties.dipToPix(6);
        canvas.drawRoundRect(mRect, r, r, mBevelPaint);
        if (!mCaption.isEmpty()) {
            float x = UIProperties.dipToPix(12);
            float w = mCaptionPaint.measureText(mCaption);
            Paint bg = new Paint();
            bg.setColor(0xffffffff);
            // A white band 4 px wider than the text on each side, from the top down to the caption
            // size, hides the outline behind the caption.
            canvas.drawRect(x - 4, 0, x + w + 4, half * 2, bg);
            // A baseline at the text size minus half the descent keeps the glyphs inside the white
            // band.
            canvas.drawText(mCaption, x, mCaptionPaint.getTextSize() - mCaptionPaint.descent() / 2f, mCaptionPaint);
        }
    }
}
