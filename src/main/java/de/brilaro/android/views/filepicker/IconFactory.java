package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Draws the icons of the sources.
 */
public final class IconFactory {
    private IconFactory() {
    }

    /**
     * @return the drawable resource drawn in one colour on a square bitmap of the given size
     */
    public static Bitmap createIconSimple(Context context, int size, int color, int resId) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Drawable d = context.getResources().getDrawable(resId).mutate();
        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        d.setBounds(0, 0, size, size);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }
}
