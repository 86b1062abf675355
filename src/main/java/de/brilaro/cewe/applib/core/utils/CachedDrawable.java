/*
 * Renders content in the background through DrawFuns, shows the result scaled to fit and centred,
 * and shows a progress drawable while no bitmap exists. Each draw asks DrawFuns for a hash of the
 * current bounds size. When that hash differs from the stored one, the old bitmap is recycled and
 * a worker thread renders through CachedRenderable. The worker stores the finished bitmap under
 * this object's lock and posts invalidateSelf through main.run, so a later draw paints it. destroy
 * interrupts the worker, resets the hash and recycles the bitmap. mProgressCallback forwards the
 * progress drawable's animation requests.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.CircularProgressDrawable;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidGraphics;

/**
 * Drawable which renders its content in the background through {@link DrawFuns}, caches the result and shows a
 * progress indicator until the bitmap is available.
 */
public class CachedDrawable extends Drawable {
    /**
     * Runs inside draw on the first frame that paints a new bitmap; mCallOnBitmapReady is set back
     * to true on every hash change, so it runs once per render.
     */
    Runnable mOnBitmapReady;
    boolean mCallOnBitmapReady = true;
    Drawable mProgressDrawable;
    ThreadGroup mThreads;
    DrawFuns mDrawFuns;


    public interface DrawFuns {
        /**
         * Called on the worker thread with the bounds width and height captured by the draw that
         * started the render.
         */
        Bitmap draw(int width, int height) throws InterruptedException, CachedRenderable.RenderException;

        /**
         * The hash decides reuse: draw starts a new render only when this value differs from the
         * last one, and CachedRenderable also uses it as the cache file key.
         */
        int hashCode(int width, int height);
    }

    public CachedDrawable(Context ctx, DrawFuns funs) {
        this.mDrawFuns = funs;
        mBitmapPaint = new Paint();
        mContext = ctx;
        CircularProgressDrawable cpd = UtilDrawable.createThemedCircularProgress(ctx);
        cpd.setStyle(CircularProgressDrawable.LARGE);
        setProgressDrawable(cpd);
        mThreads = new ThreadGroup(getClass().getName());
    }

    /**
     * Stops the previous indicator before replacing it, so a CircularProgressDrawable is not left
     * animating.
     */
    public void setProgressDrawable(Drawable d) {
        stopProgress();
        mProgressDrawable = d;
        if (mProgressDrawable != null) {
            mProgressDrawable.setCallback(mProgressCallback);
        }
    }

    public void setOnBitmapReady(Runnable run) {
        mOnBitmapReady = run;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The indicator is given the same bounds, so it covers the area the bitmap will fill.
        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(left, top, right, bottom);
        }

        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(bounds);
        }
        super.setBounds(bounds);
    }

    int mRendererHash;
    Thread mWorker;
    IMatrix mMatrix = AndroidGraphics.getInstance().createMatrix();
    RectF mSourceRect = new RectF();
    Bitmap mBitmap;
    CachedRenderable.RenderException mRenderException;

    @Override
    public synchronized void draw(@NonNull Canvas canvas) {
        // With no DrawFuns nothing is painted, not even the progress indicator.
        if (mDrawFuns == null) {
            return;
        }
        // A failure stored by the worker is logged once on the next frame and then cleared; the
        // hash is unchanged, so no new render starts and the progress drawable keeps being drawn.
        if (mRenderException != null) {
            Log.e(getClass(), mRenderException);
            mRenderException = null;
        }
        Rect bounds = getBounds();
        final int width = bounds.width();
        final int height = bounds.height();
        // A DrawFuns that folds width and height into its hash makes any resize, such as 200x100
        // to 300x100, start a new render.
        int hash = mDrawFuns.hashCode(width, height);
        if (hash != mRendererHash) {
            // The old bitmap no longer matches the hash, so it is recycled before the new render
            // starts.
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            mCallOnBitmapReady = true;
            // The worker captures this value to compare against mRendererHash, which tells it
            // whether a newer render or destroy superseded it.
            final int currentHash = hash;
            mRendererHash = currentHash;
            mRenderException = null;
            // mWorker is replaced by the thread returned here, so destroy can interrupt the latest
            // worker.
            mWorker = ThreadUtils.switchThread(mThreads, mWorker, () -> {
                Context ctx = mContext;
                CachedRenderable r = new CachedRenderable(ctx, currentHash, () -> mDrawFuns.draw(width, height));
                try {
                    Bitmap bitmap = r.render();
                    // Locks the same monitor as draw and destroy, so installing a bitmap never
                    // overlaps a frame or destroy.
                    synchronized (CachedDrawable.this) {
                        // A hash change or destroy during rendering makes this result stale, so it
                        // is recycled instead of shown.
                        if (mRendererHash != currentHash) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        } else {
                            // The identity check keeps the bitmap being installed from being
                            // recycled.
                            if (mBitmap != null && mBitmap != bitmap) {
                                mBitmap.recycle();
                            }
                            mBitmap = bitmap;
                            // The worker is not the UI thread, so the redraw goes through
                            // main.run.
                            main.run(() -> invalidateSelf());
                        }
                    }
                } catch (InterruptedException ex) {
                    //ignored, a new render is started once the hash changes
                } catch (CachedRenderable.RenderException ex) {
                    synchronized (CachedDrawable.this) {
                        mRenderException = ex;
                    }
                    main.run(() -> invalidateSelf());
                }
            });
            // Starts the animation and requests a redraw; this frame then returns without painting
            // anything.
            startProgress();
            return;
        }
        if (mBitmap != null) {
            if (mCallOnBitmapReady) {
                if (mOnBitmapReady != null) {
                    mOnBitmapReady.run();
                }
                mCallOnBitmapReady = false;
            }
            stopProgress();
            // The bitmap is scaled to fit the bounds and centred within the canvas size.
            Scale scale = Scale.scaleToFitInside(bounds.width(), bounds.height());
            scale.applicationMatrix(mMatrix, mSourceRect, new Dimension(mBitmap.getWidth(), mBitmap.getHeight())
                    , Gravity.CENTER(), new Dimension(canvas.getWidth(), canvas.getHeight()), Gravity.CENTER());
            canvas.drawBitmap(mBitmap, AndroidGraphics.getInstance().convertMatrix(mMatrix), mBitmapPaint);
        } else if (mProgressDrawable != null) {
            mProgressDrawable.draw(canvas);
        }

    }

    /**
     * Only a CircularProgressDrawable is animated; any other progress drawable is drawn as it is.
     */
    protected void startProgress() {
        if (mProgressDrawable != null && mProgressDrawable instanceof CircularProgressDrawable) {
            ((CircularProgressDrawable) mProgressDrawable).start();
        }
        invalidateSelf();
    }

    protected void stopProgress() {
        if (mProgressDrawable != null && mProgressDrawable instanceof CircularProgressDrawable) {
            ((CircularProgressDrawable) mProgressDrawable).stop();
        }
        invalidateSelf();
    }

    Paint mBitmapPaint;

    @Override
    public void setAlpha(int alpha) {
        mBitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mBitmapPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Forwards the indicator's invalidations and scheduling to this drawable's own callback, so
     * the host view redraws each animation frame.
     */
    Drawable.Callback mProgressCallback = new Callback() {
        @Override
        public void invalidateDrawable(@NonNull Drawable drawable) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable, long l) {
            scheduleSelf(runnable, l);
        }

        @Override
        public void unscheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable) {
            unscheduleSelf(runnable);
        }
    };

    Context mContext;

    /**
     * The interrupt sits in a try so the cleanup in finally runs even if interrupting throws. A
     * hash of 0 makes a running worker treat its result as stale. A later draw with a different
     * hash starts rendering again.
     */
    public void destroy() {
        try {
            if (mWorker != null) {
                mWorker.interrupt();
            }

        } finally {
            mRendererHash = 0;

            synchronized (this) {
                Bitmap bm = mBitmap;
                mBitmap = null;
                if (bm != null) {
                    bm.recycle();
                }
            }
            stopProgress();
        }
    }
}
