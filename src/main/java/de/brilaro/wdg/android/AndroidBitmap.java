package de.brilaro.wdg.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.UtilBitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An IBitmap over a platform Bitmap. Pixel data is handed out as a copy by lockData() and written
 * back by the last unlockData(). destroy() returns the bitmap to the default pool.
 */
public class AndroidBitmap implements IBitmap {
    private Bitmap mBitmap;
    private final ReentrantLock mLock = new ReentrantLock();
    private volatile boolean mDestroyed;
    private boolean mIgnoreDestroy;
    private int mLockCount;
    private ByteBuffer mData;

    private AndroidBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("null bitmap");
        }
        mBitmap = bitmap;
    }

    /**
     * @return null for no bitmap (as a view without one hands it on)
     */
    public static AndroidBitmap wrap(Bitmap bitmap) {
        return bitmap == null ? null : new AndroidBitmap(bitmap);
    }

    /**
     * A transparent ARGB_8888 bitmap from the default pool.
     */
    public static AndroidBitmap create(int width, int height) {
        return wrap(BitmapPoolFactory.getDefaultPool().borrowBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public static AndroidBitmap decodeResource(Context context, int resId) {
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), resId);
        if (b == null) {
            throw new IllegalArgumentException("cannot decode resource " + resId);
        }
        return wrap(b);
    }

    /**
     * @return the bitmap itself if it is an AndroidBitmap, else a new one with its pixels
     */
    public static AndroidBitmap createAndroidBitmap(IBitmap bitmap) {
        if (bitmap instanceof AndroidBitmap) {
            return (AndroidBitmap) bitmap;
        }
        AndroidBitmap res = create(bitmap.getWidth(), bitmap.getHeight());
        UtilBitmap.copy(bitmap, res);
        return res;
    }

    /**
     * @return the pixel format of a platform config, or null if it has none
     */
    public static PixelFormat getPixelFormat(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return PixelFormat.PM_RGBA_8888;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return PixelFormat.A8;
        }
        return null;
    }

    public static Bitmap.Config getAndroidBitmapConfig(PixelFormat format) {
        switch (format) {
            case PM_RGBA_8888:
                return Bitmap.Config.ARGB_8888;
            case A8:
                return Bitmap.Config.ALPHA_8;
            default:
                throw new IllegalArgumentException("no platform config for " + format);
        }
    }

    public Bitmap getDelegate() {
        checkDestroyed();
        return mBitmap;
    }

    /**
     * The platform bitmap, like getDelegate(); the wrapper keeps owning it.
     */
    public Bitmap getPlatformBitmap() {
        return getDelegate();
    }

    /**
     * Hands the platform bitmap over to the caller; this wrapper counts as destroyed then.
     */
    public Bitmap unwrap() {
        mLock.lock();
        try {
            checkDestroyed();
            Bitmap b = mBitmap;
            mDestroyed = true;
            mBitmap = null;
            return b;
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public int getWidth() {
        return getDelegate().getWidth();
    }

    @Override
    public int getHeight() {
        return getDelegate().getHeight();
    }

    @Override
    public Dimension getDimension() {
        return new Dimension(getWidth(), getHeight());
    }

    @Override
    public PixelFormat getPixelFormat() {
        return getPixelFormat(getDelegate().getConfig());
    }

    @Override
    public int getDensity() {
        return getDelegate().getDensity();
    }

    @Override
    public void setDensity(int density) {
        getDelegate().setDensity(density);
    }

    @Override
    public int getPixel(int x, int y) {
        return getDelegate().getPixel(x, y);
    }

    @Override
    public void eraseColor(int color) {
        getDelegate().eraseColor(color);
    }

    /**
     * Must be paired with unlockData(); the lock is held in between. The buffer holds the pixels
     * in the layout of getPixelFormat(), converted from the platform's ARGB ints, so it reads the
     * same on every platform implementation.
     */
    @Override
    public ByteBuffer lockData() {
        mLock.lock();
        try {
            checkDestroyed();
            if (mLockCount == 0) {
                int w = mBitmap.getWidth(), h = mBitmap.getHeight();
                int[] argb = new int[w * h];
                mBitmap.getPixels(argb, 0, w, 0, 0, w, h);
                boolean alphaOnly = mBitmap.getConfig() == Bitmap.Config.ALPHA_8;
                mData = ByteBuffer.allocateDirect(argb.length * (alphaOnly ? 1 : 4)).order(ByteOrder.nativeOrder());
                for (int i = 0; i < argb.length; i++) {
                    int pm = UtilBitmap.premultiply(argb[i]);
                    if (alphaOnly) {
                        mData.put(i, (byte) (pm >>> 24));
                    } else {
                        mData.put(i * 4, (byte) (pm >> 16)).put(i * 4 + 1, (byte) (pm >> 8)).put(i * 4 + 2, (byte) pm)
                                .put(i * 4 + 3, (byte) (pm >>> 24));
                    }
                }
            }
            mLockCount++;
            mData.clear();
            return mData;
        } catch (RuntimeException e) {
            mLock.unlock();
            throw e;
        }
    }

    /**
     * The last unlock writes the buffer back into a mutable bitmap.
     */
    @Override
    public void unlockData() {
        try {
            if (mLockCount > 0 && --mLockCount == 0) {
                if (!mDestroyed && mBitmap.isMutable()) {
                    int w = mBitmap.getWidth(), h = mBitmap.getHeight();
                    boolean alphaOnly = mBitmap.getConfig() == Bitmap.Config.ALPHA_8;
                    int[] argb = new int[w * h];
                    for (int i = 0; i < argb.length; i++) {
                        int pm = alphaOnly ? (mData.get(i) & 0xFF) << 24
                                : ((mData.get(i * 4 + 3) & 0xFF) << 24) | ((mData.get(i * 4) & 0xFF) << 16)
                                | ((mData.get(i * 4 + 1) & 0xFF) << 8) | (mData.get(i * 4 + 2) & 0xFF);
                        argb[i] = UtilBitmap.unpremultiply(pm);
                    }
                    mBitmap.setPixels(argb, 0, w, 0, 0, w, h);
                }
                mData = null;
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void lockBitmap() {
        mLock.lock();
    }

    @Override
    public void unlockBitmap() {
        mLock.unlock();
    }

    @Override
    public void checkDestroyed() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    @Override
    public long getAllocationByteCount() {
        return getDelegate().getAllocationByteCount();
    }

    @Override
    public long getByteCount() {
        return getDelegate().getByteCount();
    }

    @Override
    public void setDestroyable(boolean value) {
        mLock.lock();
        try {
            mIgnoreDestroy = !value;
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Returns the bitmap to the default pool; ignored while not destroyable.
     */
    @Override
    public void destroy() {
        mLock.lock();
        try {
            if (mIgnoreDestroy || mDestroyed) {
                return;
            }
            mDestroyed = true;
            BitmapPoolFactory.getDefaultPool().returnBitmap(mBitmap);
            mBitmap = null;
        } finally {
            mLock.unlock();
        }
    }
}
