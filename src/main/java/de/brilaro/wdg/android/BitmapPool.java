/*
 * Declares a pool of reusable bitmaps matched by width, height and config, with borrow, return,
 * count, clear and destroy.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;

public interface BitmapPool
{
    Bitmap borrowBitmap(int width, int height, Bitmap.Config config);

    void destroy();

    void clear();

    int countBitmaps(int width, int height, Bitmap.Config config);

    void returnBitmap(Bitmap b);
}
