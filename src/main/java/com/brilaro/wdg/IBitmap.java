package com.brilaro.wdg;

import java.nio.ByteBuffer;

/**
 * A bitmap of a graphics backend. Pixels are reached through lockData()/unlockData(), which must be
 * called in pairs; lockBitmap()/unlockBitmap() guard the bitmap against a concurrent destroy().
 */
public interface IBitmap extends IWDGObject, DestroyableInterceptor {
    int getWidth();

    int getHeight();

    Dimension getDimension();

    PixelFormat getPixelFormat();

    int getDensity();

    void setDensity(int density);

    /**
     * @return the pixel at x,y as non premultiplied ARGB
     */
    int getPixel(int x, int y);

    /**
     * Fills all pixels with the given ARGB color.
     */
    void eraseColor(int color);

    ByteBuffer lockData();

    void unlockData();

    void lockBitmap();

    void unlockBitmap();

    /**
     * Throws an IllegalStateException if the bitmap has been destroyed.
     */
    void checkDestroyed();

    long getAllocationByteCount();

    long getByteCount();
}
