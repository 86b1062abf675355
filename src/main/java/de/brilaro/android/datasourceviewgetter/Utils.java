package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import de.brilaro.android.views.filepicker.IconFactory;

/**
 * Icons in the colours that tell online and offline sources apart.
 */
public final class Utils {
    private static final int ONLINE = 0xff2e7d32;
    private static final int OFFLINE = Color.GRAY;

    private Utils() {
    }

    /**
     * @return the drawable in one colour, in its own size
     */
    public static Bitmap colorBitmap(Context context, int resId, int color) {
        Drawable d = context.getResources().getDrawable(resId);
        int size = Math.max(1, Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight()));
        return IconFactory.createIconSimple(context, size, color, resId);
    }

    public static Bitmap colorBitmapOnline(Context context, int resId) {
        return colorBitmap(context, resId, ONLINE);
    }

    public static Bitmap colorBitmapOffline(Context context, int resId) {
        return colorBitmap(context, resId, OFFLINE);
    }
}
