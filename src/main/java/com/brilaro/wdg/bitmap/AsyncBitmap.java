package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.IBitmap;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;

import std.Optional;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * Loads one bitmap at a time in the background, e.g. for a view. A new load replaces the running
 * one. The callbacks run on the default handler (the main thread on Android); while paused, a
 * finished load is delivered on resume. A result nobody receives is destroyed.
 */
public final class AsyncBitmap {
    /**
     * What a user of the bitmap is told.
     */
    public interface BitmapResultLifecycleCallback {
        void onLoadStart();

        /**
         * @param progress 0..1
         */
        void onLoading(float progress);

        /**
         * @param tag the tag given to load()
         */
        void onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult result, Optional<?> tag);

        void onDestroy();
    }

    private final BitmapResultLifecycleCallback mCallback;
    private final IHandler mHandler;
    private String mDebugTag = "";
    private Thread mJob;
    private int mGeneration;
    private boolean mPaused;
    private boolean mDestroyed;
    private Runnable mPendingDelivery;

    private AsyncBitmap(BitmapResultLifecycleCallback callback, IHandler handler) {
        mCallback = callback;
        mHandler = handler;
    }

    public static AsyncBitmap create(BitmapResultLifecycleCallback callback) {
        return new AsyncBitmap(callback, HandlerFactory.getInstance().getDefaultHandler());
    }

    /**
     * Names the loader threads, to tell them apart in a debugger.
     */
    public void setDebugTag(String tag) {
        mDebugTag = tag;
    }

    /**
     * Starts loading the image in the look; a running load is cancelled.
     */
    public synchronized void load(DSHandle source, Id id, BitmapLookAndFeel<?> look, Optional<?> tag) {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
        cancel();
        final int generation = ++mGeneration;
        mHandler.post(mCallback::onLoadStart);
        mJob = new Thread(() -> {
            BitmapLookAndFeel.AdvancedBitmapResult result = look.execute(source, id, StandardBitmapLoader.EXACT);
            deliver(generation, result, tag);
        }, "AsyncBitmap-" + mDebugTag);
        mJob.start();
    }

    private synchronized void deliver(int generation, BitmapLookAndFeel.AdvancedBitmapResult result, Optional<?> tag) {
        if (generation != mGeneration || mDestroyed) {
            discard(result);
            return;
        }
        mJob = null;
        Runnable delivery = () -> {
            synchronized (this) {
                if (generation != mGeneration || mDestroyed) {
                    discard(result);
                    return;
                }
            }
            mCallback.onLoading(1f);
            mCallback.onLoadComplete(result, tag);
        };
        if (mPaused) {
            mPendingDelivery = delivery;
        } else {
            mHandler.post(delivery);
        }
    }

    private static void discard(BitmapLookAndFeel.AdvancedBitmapResult result) {
        IBitmap bmp = result.getBitmap().getOrNull();
        if (bmp != null) {
            bmp.destroy();
        }
    }

    /**
     * Stops the running load; its result is dropped.
     */
    public synchronized void cancel() {
        mGeneration++;
        if (mPendingDelivery != null) {
            mHandler.post(mPendingDelivery);
        }
        mPendingDelivery = null;
        if (mJob != null) {
            mJob.interrupt();
            mJob = null;
        }
    }

    public synchronized void onPause() {
        mPaused = true;
    }

    public synchronized void onResume() {
        mPaused = false;
        if (mPendingDelivery != null) {
            mHandler.post(mPendingDelivery);
            mPendingDelivery = null;
        }
    }

    public synchronized void destroy() {
        if (mDestroyed) {
            return;
        }
        cancel();
        mDestroyed = true;
        mHandler.post(mCallback::onDestroy);
    }
}
