/*
 * Shows progress by drawing a film-strip bitmap twice: first the whole strip darkened, then,
 * clipped to a rectangle whose right edge setProgress moves, the strip in its own colours. The
 * view always measures itself to the size given to its constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ViewFilmStripProgress extends View
{
    /**
     * Drawn unscaled at the view's top-left corner; nothing is drawn while it is null.
     */
    private Bitmap mFilmStripBitmap;
    private RectF mProgressRect;
    private int mWidth;
    private int mHeight;
    private Paint mWhite;
    private Paint mBlack;

    public ViewFilmStripProgress(Context context, int width, int height)
    {
        super(context);
        mWidth = width;
        mHeight = height;

        mWhite = new Paint();
        mWhite.setAntiAlias(true);
        mBlack = new Paint();
        mBlack.setAntiAlias(true);
        // The matrix halves red, green and blue and keeps alpha unchanged, so the background strip
        // shows at half brightness.
        mBlack.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{0.5f, 0, 0, 0, 0,
                0, 0.5f, 0, 0, 0,
                0, 0, 0.5f, 0, 0,
                0, 0, 0, 1, 0})));
    }

    public void setFilmStripBitmap(Bitmap bmp)
    {
        mFilmStripBitmap = bmp;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The rect is created on first use, either by setProgress or by the first draw.
        if(mProgressRect == null)
        {
            // An initial width of 1 shows almost nothing bright until setProgress is called.
            mProgressRect = new RectF(0, 0, 1, mHeight);
        }
        if(mFilmStripBitmap != null)
        {
            canvas.drawBitmap(mFilmStripBitmap, 0, 0, mBlack);
            canvas.save();
            // Only the part inside the progress rectangle receives the bright copy of the strip.
            canvas.clipRect(mProgressRect);
            canvas.drawBitmap(mFilmStripBitmap, 0, 0, mWhite);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored, and the view always takes the constructor's size.
        setMeasuredDimension(mWidth, mHeight);
    }

    public void setProgress(float o)
    {
        if(mProgressRect == null)
        {
            mProgressRect = new RectF(0, 0, 1, mHeight);
        }
        // Progress is a percentage: with mWidth 400, setProgress(25) puts the right edge at 100.
        // Values of 100 or more reveal the whole strip, and negative values leave nothing bright.
        mProgressRect.right = (float) mWidth * (o / 100f);
        invalidate();
    }
}
