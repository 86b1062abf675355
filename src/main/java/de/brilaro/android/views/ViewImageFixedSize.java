package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A {@link ViewImage} that always takes the size it was given, whatever its bitmap or its parent
 * ask for (e.g. the tiles of a list whose items must all be equal).
 */
public class ViewImageFixedSize extends ViewImage {
    private int mFixedWidth;
    private int mFixedHeight;

    /**
     * @param width         the width of the view in pixels
     * @param height        the height of the view in pixels
     * @param loadingBitmap shown while the bitmap loads (may be null)
     * @param bitmapError   shown when loading failed (may be null)
     */
    public ViewImageFixedSize(Context context, int width, int height, Bitmap loadingBitmap, Bitmap bitmapError) {
        super(context, width, height, loadingBitmap, bitmapError);
        mFixedWidth = width;
        mFixedHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mFixedWidth, mFixedHeight);
    }
}
