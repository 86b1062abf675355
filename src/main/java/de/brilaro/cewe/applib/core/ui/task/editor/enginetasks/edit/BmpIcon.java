/*
 * Turns drawable resources into square, optionally tinted bitmaps of a given pixel size. The
 * constructor prepares the normal and pressed bitmaps once, and get picks between them. When both
 * resource ids are the same, the one bitmap is reused instead of being decoded twice. colorBitmap
 * exposes the same scaling and tinting for single-use icons.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * A tool icon in two states (normal and pressed), scaled to a size and optionally tinted.
 */
public class BmpIcon {
    private final Bitmap mNormal;
    private final Bitmap mPressed;

    public BmpIcon(Resources res, float size, int icoResId, int icoPressedResId, Integer tint) {
        mNormal = load(res, icoResId, tint, size);
        mPressed = icoPressedResId == icoResId ? mNormal : load(res, icoPressedResId, tint, size);
    }

    public Bitmap get(boolean pressed) {
        return pressed ? mPressed : mNormal;
    }

    /**
     * The drawable scaled to size x size pixels and tinted with the colour.
     */
    public static Bitmap colorBitmap(Resources res, int resId, int color, float size) {
        return load(res, resId, color, size);
    }

    private static Bitmap load(Resources res, int resId, Integer tint, float size) {
        // The size is rounded and clamped to at least one pixel, e.g. 23.6 becomes 24 and 0.2
        // becomes 1, because createBitmap needs positive dimensions.
        int px = Math.max(1, Math.round(size));
        Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Bitmap src = BitmapFactory.decodeResource(res, resId);
        // If the resource can't be decoded, the blank transparent bitmap is returned instead of
        // null, so callers can always draw the result.
        if (src == null) {
            return out;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        if (tint != null) {
            // SRC_IN keeps only the icon's alpha shape and fills that shape with the tint colour,
            // replacing the original colours.
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }
        // A null source rect takes the whole decoded image and stretches it into the px by px
        // square, so a non-square drawable gets distorted.
        new Canvas(out).drawBitmap(src, null, new android.graphics.Rect(0, 0, px, px), paint);
        return out;
    }
}
