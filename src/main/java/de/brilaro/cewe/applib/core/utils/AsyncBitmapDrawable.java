/*
 * Decodes a drawable resource on a background thread and, once decoding is done, draws it scaled
 * into the canvas with centered gravity on both axes. setBitmapRes interrupts any running worker,
 * recycles and drops the old bitmap, and starts a new worker in a shared thread group. The worker
 * publishes the bitmap and its size under the drawable's lock, then requests a redraw through the
 * main thread. Until a bitmap arrives, draw paints nothing. Alpha and color filter go to the paint
 * used for the bitmap.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

/**
 * Draw a bitmap asynchronous using the given resource id and center it into the canvas (fit inside behavior)
 */
public class AsyncBitmapDrawable extends Drawable
{
    /**
     * Shared by all instances; worker threads are grouped under the uppermost thread group.
     */
    static ThreadGroup mThreads=new ThreadGroup(ThreadUtils.getUppermostThreadGroup(),AsyncBitmapDrawable.class.getName());
    static EnumSet<Gravity> sCenterGravity= EnumSet.of(Gravity.CENTER_HORIZONTAL,Gravity.CENTER_VERTICAL);


    Context mContext;
    Bitmap mBitmap;
    Dimension mBitmapSize;
    @DrawableRes
    int mBitmapRes;
    /**
     * The matrix and output rectangle are reused across draws and refilled by applicationMatrix on
     * each call.
     */
    IMatrix mMatrix= AndroidGraphics.getInstance().createMatrix();
    RectF mOutputRect=new RectF();
    Paint mBitmapPaint=new Paint();
    Thread mWorker;

    public AsyncBitmapDrawable(Context ctx)
    {

        mContext=ctx;
    }

    public AsyncBitmapDrawable(Context ctx, @DrawableRes int res)
    {

        this( ctx);
        setBitmapRes(res);


    }

    public Context getContext()
    {
        return mContext;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * Set a resource for async loading
     */
    public synchronized void setBitmapRes(@DrawableRes int res)
    {
        mBitmapRes=res;
        if (mWorker!=null)
        {
            // The old worker sees this interruption at Interrupt.check, which runs under the same
            // lock this synchronized method holds, so its publish step and this reset cannot
            // interleave.
            mWorker.interrupt();
        }

        if (mBitmap!=null)
        {
            mBitmap.recycle();
        }
        mBitmap=null;

        // Resource 0 means none: the old bitmap is still dropped, but no worker starts.
        if (mBitmapRes !=0)
        {
            mWorker=Forked.forkInto(mThreads, ()->
            {
                // Uses the res captured from this call, not mBitmapRes, so a later setBitmapRes
                // does not change what this worker decodes.
                InputStream inputStream=getContext().getResources().openRawResource(res);
                try
                {
                    AndroidBitmap a=(AndroidBitmap)AndroidGraphics.getInstance().decodeStream(inputStream);
                    synchronized ( AsyncBitmapDrawable.this)
                    {
                        Interrupt.check();
                        mBitmap=a.unwrap();
                        mBitmapSize=a.getDimension();
                        main.run(()->invalidateSelf());
                    }

                }
                catch (InterruptedException e)
                {
                    // ok, stop if thread is interrupted
                }
                catch (Throwable e)
                {
                    // Any other failure leaves mBitmap null, so the drawable stays empty and only
                    // the log records the failure.
                    Log.e(getClass().getName(),"Decode failed for res "+res,e);
                }
                finally
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        // nothing more to do
                    }
                }

            });
        }

    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        // Read once into a local, so a concurrent setBitmapRes that nulls the field mid-draw
        // cannot cause a null dereference; draw itself is not synchronized.
        Bitmap bitmap=mBitmap;
        if (bitmap!=null)
        {
            // Source and target both use centered gravity, with the current canvas size as the
            // target, so the matrix follows any change in canvas size. mBitmapSize is the size
            // recorded together with the bitmap.
            Scale.scaleToFitInside(canvas.getWidth(),canvas.getHeight()).
                    applicationMatrix(mMatrix,mOutputRect,mBitmapSize,sCenterGravity,new Dimension(canvas.getWidth(),canvas.getHeight()),sCenterGravity);
            canvas.drawBitmap(bitmap,AndroidGraphics.getInstance().convertMatrix(mMatrix),mBitmapPaint);
        }

    }

    @Override
    public void setAlpha(int alpha)
    {
        mBitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter)
    {
        mBitmapPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        // Always reported as translucent, whatever the bitmap or alpha, so the drawable is never
        // treated as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
