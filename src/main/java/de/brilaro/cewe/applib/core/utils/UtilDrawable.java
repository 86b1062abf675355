package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CircularProgressDrawable;

import de.brilaro.cewe.applib.core.R;

/**
 * Drawing with drawables: masks, progress spinners, padding and freeing their bitmaps.
 */
public final class UtilDrawable {
    private UtilDrawable() {
    }

    /**
     * Draws what content draws, with its alpha multiplied by the mask's alpha (the mask must have
     * its bounds set).
     */
    public static void drawMultWithMask(int width, int height, Drawable mask, Canvas canvas, Runnable content) {
        int layer = canvas.saveLayer(0, 0, width, height, null);
        try {
            content.run();
            Paint dstIn = new Paint();
            dstIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            int maskLayer = canvas.saveLayer(0, 0, width, height, dstIn);
            try {
                mask.draw(canvas);
            } finally {
                canvas.restoreToCount(maskLayer);
            }
        } finally {
            canvas.restoreToCount(layer);
        }
    }

    /**
     * Like {@link #drawMultWithMask}, but without a mask the content is drawn as it is.
     */
    public static void drawClippedToMask(int width, int height, Drawable mask, Canvas canvas, Runnable content) {
        if (mask == null) {
            content.run();
        } else {
            drawMultWithMask(width, height, mask, canvas, content);
        }
    }

    /**
     * A progress spinner in the theme's accent color.
     */
    public static CircularProgressDrawable createThemedCircularProgress(Context context) {
        CircularProgressDrawable progress = new CircularProgressDrawable(context);
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            if (a.hasValue(0)) {
                progress.setColorSchemeColors(a.getColor(0, 0));
            }
        } finally {
            a.recycle();
        }
        return progress;
    }

    /**
     * The drawable shown at size x size pixels in the middle of a square of boxSize x boxSize.
     */
    public static Drawable getPaddedDrawable(Context context, int drawableRes, int size, int boxSize) {
        Drawable d = ContextCompat.getDrawable(context, drawableRes);
        int inset = Math.max(0, (boxSize - size) / 2);
        return new InsetDrawable(d, inset);
    }

    /**
     * Recycles the bitmaps of the drawable and of the layers it is made of; none of them may be
     * drawn afterwards.
     */
    public static void deepRecycleBitmaps(Drawable drawable) {
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                deepRecycleBitmaps(layers.getDrawable(i));
            }
        } else if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
