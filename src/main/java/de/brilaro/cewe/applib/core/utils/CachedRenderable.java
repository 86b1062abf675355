/*
 * Produces a bitmap through a RenderFun and caches it as a PNG in the app cache directory, keyed
 * by a hash. render takes a semaphore permit and checks for the cache file under a static lock. If
 * the file decodes, its bitmap is returned; otherwise the file is deleted, RenderFun runs outside
 * the lock, and a forked writer thread encodes a copy to the file. Once that writer starts it owns
 * the permit and releases it after encoding. Failures other than interrupts reach the caller as
 * RenderException.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Performs a drawing operation with caching to a png file in the application cache.
 */
public class CachedRenderable {
    /**
     * Shared by every instance built with the short constructor, so at most four of their renders
     * or cache writes run at once.
     */
    static Semaphore sDefaultSemaphore = new Semaphore(4);
    int mHash;
    RenderFun mRenderFun;
    Context mContext;
    /**
     * Static lock shared by all instances, so lookups, deletes and writes of cache files never
     * interleave.
     */
    static Object mCacheLock = new Object();
    /**
     * A null semaphore means no limit; render checks for null before acquiring and releasing.
     */
    Semaphore mSemaphore;
    ThreadGroup mThreads;

    public interface RenderFun {
        Bitmap render() throws InterruptedException, RenderException;
    }

    public static class RenderException extends Exception {

        public RenderException() {
        }

        public RenderException(String message) {
            super(message);
        }

        public RenderException(String message, Throwable cause) {
            super(message, cause);
        }

        public RenderException(Throwable cause) {
            super(cause);
        }

        public RenderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }

    /**
     * CachedRenderable with the default Semaphore which allows 4 parallel running operations at the same time.
     */
    public CachedRenderable(Context ctx, int hash, RenderFun renderFun) {
        this(ctx, sDefaultSemaphore, hash, renderFun);
    }

    /**
     * CachedRenderable with a specific Semaphore
     */
    public CachedRenderable(Context ctx, Semaphore sema, int hash, RenderFun renderFun) {
        this.mHash = hash;
        this.mRenderFun = renderFun;
        this.mContext = ctx;
        this.mSemaphore = sema;
        mThreads=new ThreadGroup(getClass().getName());
    }



    /**
     * For hash -42 the file is -42.png inside a directory named after this class; an IOException
     * is thrown only if that directory cannot be created.
     */
    static File getCachePath(Context ctx, int hash) throws IOException {
        File cachePath = new File(ctx.getCacheDir(), CachedRenderable.class.getName());
        if (!cachePath.exists() && !cachePath.mkdirs()) {
            throw new IOException("could not create " + cachePath.getAbsolutePath());
        }
        return new File(cachePath, String.format("%d.png", hash));

    }

    /**
     * Returns the Bitmap
     *
     * @return the bitmap
     * @throws InterruptedException if the current performed operation was interrupted
     * @throws RenderException      if the render operation failed with any exception
     */
    public Bitmap render() throws InterruptedException, RenderException {
        // If acquire is interrupted it throws before the try, so no permit is released for a
        // permit never taken.
        if (mSemaphore != null) {
            mSemaphore.acquire();
        }
        Thread asyncCacheWriter = null;
        try {
            File cachePath = null;
            try {
                synchronized (mCacheLock) {

                    try {
                        cachePath = getCachePath(mContext, mHash);
                    } catch (IOException e) {
                        // An IOException caused by an interrupt becomes an InterruptedException;
                        // other IO errors are logged, and rendering continues without a cache
                        // file.
                        if (Interrupt.traceContainsInterrupt(e)) {
                            throw new InterruptedException();
                        }
                        Log.e(getClass(), e);
                    }
                    Interrupt.check();
                    if (cachePath != null && cachePath.exists()) {
                        try {
                            IBitmap bmp = AndroidGraphics.getInstance().decodeFile(cachePath);
                            if (bmp != null) {
                                // Returning here passes through the outer finally, which releases
                                // the permit because no writer was started.
                                AndroidBitmap android = (AndroidBitmap) bmp;
                                return android.unwrap();
                            }
                        } catch (Throwable t) {
                            if (Interrupt.traceContainsInterrupt(t)) {
                                throw new InterruptedException();
                            }
                            //we failed to load the file, so delete it and fall through to the regular rendering
                        }
                    }
                    // Reached when the file is missing or could not be decoded, so a stale or
                    // broken file never survives into the next lookup.
                    if (cachePath != null) {
                        cachePath.delete();
                    }
                }
                // The render runs outside the cache lock, so a slow render does not block cache
                // lookups of other instances.
                Bitmap bmp = mRenderFun.render();
                Interrupt.check();
                if (cachePath != null) {
                    // The writer gets the value from UtilBitmap.copy rather than bmp, which
                    // callers such as CachedDrawable may recycle after it is returned.
                    final IBitmap copy = UtilBitmap.copy(SkiaGraphics.getInstance(), AndroidBitmap.wrap(bmp));
                    try {
                        final File cp = cachePath;
                        final SimpleCondition cond = new SimpleCondition();
                        asyncCacheWriter = Forked.forkInto(mThreads,() -> {
                            synchronized (mCacheLock) {
                                // Signals only after taking the lock, so render returns only once
                                // the writer holds it.
                                cond.signal();
                                try {
                                    try {
                                        copy.getGraphics().encodeFile(copy, cp
                                                , IGraphics.IImageFormat.PNG, 100);
                                    } catch (Throwable t) {
                                        Log.e(getClass(), t);
                                    }
                                } finally {
                                    //the writer thread owns the permit once it has been started
                                    if (mSemaphore != null) {
                                        mSemaphore.release();
                                    }
                                }

                            }

                        });
                        // If the fork throws, asyncCacheWriter stays null and the outer finally
                        // releases the permit instead.
                        cond.await();
                    } catch (Throwable t) {
                        Log.e(getClass(), t);
                    }
                }
                return bmp;
            } catch (Throwable t) {
                // The throwable goes to Interrupt.rethrow first; a RenderException is passed on
                // unchanged, and anything else is wrapped in one.
                Interrupt.rethrow(t);
                if (t instanceof RenderException) {
                    throw t;
                }
                throw new RenderException(t);
            }
        } finally {
            // Cache hits and renders without a cache path release the permit here; after a render
            // with a cache path, the writer thread releases it.
            if (asyncCacheWriter == null && mSemaphore != null) {
                mSemaphore.release();
            }

        }
    }
}
