/*
 * Keeps one process-wide bitmap pool and a switch for pooling. Callers borrow from getDefaultPool
 * and return to it; the pool files returned bitmaps by size and config and hands them out again
 * cleared. The static flag is read by the pool on each borrow and return, so turning it off takes
 * effect at once, and turning it off also empties the pool.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Holds the default bitmap pool. While pooling is disabled, borrowed bitmaps are new and returned
 * ones are recycled at once.
 */
public final class BitmapPoolFactory {
    /**
     * Created once with the class and never replaced, so every caller shares the same KeyedPool.
     */
    private static final AbsAndroidPool sDefaultPool = new KeyedPool();
    /**
     * Volatile so a change made on one thread is seen by borrow and return on others.
     */
    private static volatile boolean sPoolingEnabled = true;

    private BitmapPoolFactory() {
    }

    public static BitmapPool getDefaultPool() {
        return sDefaultPool;
    }

    public static boolean isPoolingEnabled() {
        return sPoolingEnabled;
    }

    public static void enablePooling() {
        sPoolingEnabled = true;
    }

    /**
     * Also recycles the bitmaps the pool holds.
     */
    public static void disablePooling() {
        sPoolingEnabled = false;
        // Pooled bitmaps are recycled now; ones still on loan are recycled when returned, since
        // the flag is then off.
        sDefaultPool.clear();
    }

    /**
     * A pool which can log what it does.
     */
    public abstract static class AbsAndroidPool implements BitmapPool {
        private volatile boolean mDebug;

        public void setDebug(boolean debug) {
            mDebug = debug;
        }

        protected void debug(String msg, Object... args) {
            if (mDebug) {
                LoggerFactory.getLogger(getClass()).debug(msg, args);
            }
        }
    }

    /**
     * Keeps returned mutable bitmaps by width, height and config; borrowed ones are cleared to
     * transparent.
     */
    private static final class KeyedPool extends AbsAndroidPool {
        private final Map<String, Deque<Bitmap>> mBitmaps = new HashMap<>();

        private static String key(int width, int height, Bitmap.Config config) {
            // E.g. 64, 32 and ARGB_8888 give 64x32:ARGB_8888; only bitmaps with equal keys stand
            // in for each other.
            return width + "x" + height + ":" + config;
        }

        @Override
        public Bitmap borrowBitmap(int width, int height, Bitmap.Config config) {
            Bitmap b = null;
            // With pooling off the pool is skipped and a new bitmap is made.
            if (sPoolingEnabled) {
                synchronized (mBitmaps) {
                    Deque<Bitmap> q = mBitmaps.get(key(width, height, config));
                    if (q != null) {
                        b = q.poll();
                    }
                }
            }
            if (b == null) {
                debug("new bitmap {}x{} {}", width, height, config);
                return Bitmap.createBitmap(width, height, config);
            }
            debug("reused bitmap {}x{} {}", width, height, config);
            // A reused bitmap still holds its old pixels, so it is erased to transparent 0.
            b.eraseColor(0);
            return b;
        }

        @Override
        public void returnBitmap(Bitmap b) {
            if (b == null || b.isRecycled()) {
                return;
            }
            // Immutable bitmaps cannot be erased for reuse, so they are recycled, as every return
            // is while pooling is off.
            if (!sPoolingEnabled || !b.isMutable()) {
                b.recycle();
                return;
            }
            synchronized (mBitmaps) {
                String k = key(b.getWidth(), b.getHeight(), b.getConfig());
                Deque<Bitmap> q = mBitmaps.get(k);
                if (q == null) {
                    q = new ArrayDeque<>();
                    mBitmaps.put(k, q);
                }
                // Keeps a bitmap returned twice from being lent to two borrowers; push and poll
                // both work at the head, so the last returned is lent first.
                if (!q.contains(b)) {
                    q.push(b);
                }
            }
        }

        @Override
        public int countBitmaps(int width, int height, Bitmap.Config config) {
            synchronized (mBitmaps) {
                Deque<Bitmap> q = mBitmaps.get(key(width, height, config));
                return q == null ? 0 : q.size();
            }
        }

        @Override
        public void clear() {
            synchronized (mBitmaps) {
                for (Deque<Bitmap> q : mBitmaps.values()) {
                    for (Bitmap b : q) {
                        b.recycle();
                    }
                }
                mBitmaps.clear();
            }
        }

        @Override
        public void destroy() {
            clear();
        }
    }
}
