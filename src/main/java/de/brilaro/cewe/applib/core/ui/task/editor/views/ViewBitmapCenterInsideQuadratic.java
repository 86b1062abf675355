/*
 * Draws one bitmap scaled to fit and centred inside a square view, with a placeholder bitmap shown
 * while loading or when nothing is set. The bitmap comes either directly through setBitmap(Bitmap)
 * or later through setBitmap(ListenableFuture). In the future case, a per-future callback checks
 * under the view's monitor that the future is still the current one, then hands the result to the
 * shared mCallback. mCallback converts the result to an Android bitmap, clears the loading flag
 * and requests a redraw from whatever thread it runs on. onMeasure makes the view square, using
 * the width (or the height after setHeightAsBaseSize) and capping it at maxSize when that is
 * positive.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.brilaro.wdg.IBitmap;

import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.concurrent.CancellationException;

/**
 *
 * Accepts a max size in pixel via setMaxSize, otherwise the measured size decides.
 *
 *
 * Draw a bitmap centered-inside with a maximum of:
 *
 * -width
 * -height
 *
 */
@Deprecated
public class ViewBitmapCenterInsideQuadratic extends View {

    /**
     * Drawn whenever loading is set or no bitmap is current; onDraw reads its size, so it must not
     * be null.
     */
    private final Bitmap mBitmapLoading;

    /**
     * Values of zero or below mean no cap; only a positive value limits the measured side.
     */
    private int maxSize = -1;

    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int mPosX;
    private int mPosY;
    private int mBitmapLoadingX;
    private int mBitmapLoadingY;
    /**
     * Volatile because future callbacks may write it off the main thread while onDraw reads it.
     */
    private volatile Bitmap mBitmapCurrent;
    private boolean mShowDragging;
    private Paint mPaintLoading;

    /* if we need the height to set the size of the Bubble (e.g list) */
    private boolean mUseHeight = false;


    public ViewBitmapCenterInsideQuadratic(Context context, Bitmap bitmapLoading){
        super(context);
        setWillNotDraw(false);
        mBitmapLoading = bitmapLoading;
        mPaintLoading = new Paint();
        mPaintLoading.setAlpha(170);
    }

    public void setMaxSize(int max){
        maxSize = max;
    }

    public void setHeightAsBaseSize(){
        mUseHeight = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Only the sizes of the specs are used, never their modes. Example without height base:
        // width 500 and maxSize 300 gives 300x300; width 200 gives 200x200.
        if (mUseHeight){
            if (maxSize>0 && (maxSize>0 && height >= maxSize)){
                setMeasuredDimension(maxSize, maxSize);
            } else {
                setMeasuredDimension(height, height);
            }
        } else {
            if (maxSize>0 && (maxSize>0 && width >= maxSize)){
                setMeasuredDimension(maxSize, maxSize);
            } else {
                setMeasuredDimension(width, width);
            }
        }
    }

    protected void drawFitCenter(Canvas canvas, Bitmap bitmap) {

        // Starts from the width ratio and falls back to the height ratio if the scaled height
        // would overflow. Example, view 200x200: a 400x100 bitmap keeps 0.5 (50 ≤ 200); a 100x400
        // bitmap gets 2.0, 800 > 200, so it becomes 0.5.
        float scale_x = getWidth() / (float)bitmap.getWidth();

        if(bitmap.getHeight()*scale_x > getHeight()){
            scale_x = getHeight()/(float)bitmap.getHeight();
        }

        // The save/restore pair keeps the scale from leaking into later drawing on this canvas.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        // The bitmap is placed unscaled and centred, then scaled around the view centre, so it
        // stays centred. Example, view 200 wide, bitmap 400: deltaX is -100, and scaling by 0.5
        // around x=100 maps -100..300 onto 0..200.
        int deltaX = getWidth()/2 - bitmap.getWidth()/2;
        int deltaY = getHeight()/2 - bitmap.getHeight()/2;

        canvas.scale(scale_x, scale_x, getWidth()/2, getHeight()/2);
        canvas.drawBitmap(bitmap, deltaX, deltaY, mPaint);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mIsLoading || mBitmapCurrent == null){
            drawFitCenter(canvas, mBitmapLoading);
        } else {
            drawFitCenter(canvas, mBitmapCurrent);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }

    private ListenableFuture<IBitmap> mBitmapFuture;
    private volatile boolean mIsLoading = true;

    /**
     * The identity check runs under the same monitor as both setBitmap methods, so a result from a
     * future that was already replaced is dropped and cannot race with a swap.
     */
    private FutureCallback<IBitmap> callbackFor(final ListenableFuture<IBitmap> future) {
        return new FutureCallback<IBitmap>() {
            @Override
            public void onSuccess(IBitmap result) {
                synchronized (ViewBitmapCenterInsideQuadratic.this) {
                    if (mBitmapFuture != future) {
                        return;
                    }
                    mCallback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Failures are forwarded without the identity check.
                mCallback.onFailure(t);
            }
        };
    }

    private FutureCallback<IBitmap> mCallback = new FutureCallback<IBitmap>() {
        @Override
        public void onSuccess(IBitmap result) {

            // A null result leaves the loading flag and the current bitmap unchanged, so the
            // placeholder stays.
            if(result == null){
                return;
            }
            mBitmapCurrent = AndroidBitmap.createAndroidBitmap(result).unwrap();
            mIsLoading = false;
            // invalidate() is only used on the main thread; other threads use postInvalidate().
            if(Thread.currentThread() == Looper.getMainLooper().getThread()){
                invalidate();
            } else {
                postInvalidate();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Matches the exact class only, so subclasses of CancellationException are printed.
            // Cancellation happens when either setBitmap replaces the future.
            if(t.getClass() == CancellationException.class){
                return;
            }
            t.printStackTrace();
        }
    };


    /**
     * Cancels any pending future with interruption and clears it, so a late success fails the
     * identity check. A null bitmap puts the view back to the placeholder.
     */
    public synchronized void setBitmap(Bitmap myBitmap) {
        mIsLoading = false;
        if(mBitmapFuture != null){
            mBitmapFuture.cancel(true);
        }
        mBitmapFuture = null;
        mBitmapCurrent = myBitmap;
        if(myBitmap == null){
            mIsLoading = true;
        }
        invalidate();
    }

    public synchronized void setBitmap(ListenableFuture<IBitmap> futureBitmap) {
        mIsLoading = true;
        if(mBitmapFuture != null){
            // Only the current future's result is applied. The replaced one is cancelled without interrupting it.
            mBitmapFuture.cancel(false);
        }
        // The future is stored before the callback is added, so a future that is already done
        // still passes the identity check.
        mBitmapFuture = futureBitmap;
        futureBitmap.addCallback(callbackFor(futureBitmap));
        invalidate();
    }

    /**
     * The view shows the placeholder on its next draw, because the current bitmap is now null; the
     * loading flag is left as it is.
     */
    public Bitmap getBitmapAndNullIt(){
        Bitmap temp = mBitmapCurrent;
        mBitmapCurrent = null;
        return temp;
    }

    public void showDragging(boolean status) {
        if(status == mShowDragging){
            return;
        }

        mShowDragging = status;
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        if(selected == isSelected()){
            return;
        }
        super.setSelected(selected);
        invalidate();
    }
}
