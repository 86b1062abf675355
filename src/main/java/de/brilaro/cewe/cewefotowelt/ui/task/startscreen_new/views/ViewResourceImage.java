/*
 * Shows a drawable resource scaled to this view, decoded off the main thread in two passes: a
 * preview at a fifth of the size, then the full bitmap. invalidateImage builds a pair of loader
 * threads. The small loader is started only by the polling visibility check once the view is near
 * the display, and on success it starts the big one. Each loader joins its predecessor, waits for
 * a sized layout, decodes through ResourceBitmapLoader, reports to OnImageLoaded and swaps the
 * bitmap in via main.run. When the view leaves the display the bitmap may be released, and the
 * last measured size is kept so the layout holds. Detaching interrupts every loader through a
 * shared thread group.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scale;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ResourceBitmapLoader;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import std.annotations.NotInMain;

public class ViewResourceImage extends FrameLayout {

    public interface OnImageLoaded {
        /**
         * Called when the small image has been decoded, before it is applied to the
         * {@link android.widget.ImageView}. Also called with <code>null</code> when a new image
         * resource is set.
         *
         * @param smallImage the decoded small image or <code>null</code>
         **/
        @NotInMain
        void onSmallImageLoaded(ViewResourceImage view, Bitmap smallImage);

        /**
         * Called when the full image has been decoded, before it is applied to the
         * {@link android.widget.ImageView}. Also called with <code>null</code> when a new image
         * resource is set.
         *
         * @param fullImage the decoded full image or <code>null</code>
         **/
        @NotInMain
        void onFullImageLoaded(ViewResourceImage view, Bitmap fullImage);
    }


    /**
     * Interval in ms between two visibility checks.
     */
    protected static final int VISIBILITY_CHECK_INTERVAL = 20;

    protected static final int LOAD_SHATTERER_LIMIT = 500;

    /**
     * Distance in px around the view in every direction, within which the view already counts
     * as visible.
     */
    private static int MAX_PREFETCH_DISTANCE = 100;

    /**
     * Limits the number of small images which are loaded in parallel.
     */
    static Semaphore mLoadLimit = new Semaphore(2);
    /**
     * Caps each target side in getImageScale. A 1080 px wide view requests 800 for the full pass
     * and 216 for the small pass.
     */
    private final int MAX_BITMAP_SIZE = 800;

    /**
     * Scratch rectangle reused by every visibility check so polling allocates nothing.
     */
    protected Rect mTrashRect;
    /**
     * Measured size saved when the image is dropped; onMeasure reuses it while invisible.
     */
    protected Point mSaveDimensions;
    /**
     * Result of the last visibility check; dispatchDraw draws no children while it is false.
     */
    protected boolean mVisible = false;
    /**
     * Set after a layout with positive size and cleared on configuration change. Loader threads
     * wait on its monitor before computing a scale.
     */
    private final AtomicBoolean mLayouted = new AtomicBoolean();
    /**
     * True while a delayed check is queued; it keeps startVisibilityCheck from starting a second
     * polling chain.
     */
    protected boolean mVisibilityCheckerRunning;
    private boolean mAttachedToWindow = false;
    Handler mMainHandler;
    /**
     * The whole display in pixels, against which the padded global rectangle is intersected.
     */
    protected Rect mDisplayRect;
    private OnImageLoaded mOnImageLoaded;
    private Bitmap mCurrentImage;
    /**
     * Intrinsic size of the resource.
     */
    private Dimension mImageFullDimension;
    /**
     * The intrinsic size scaled to the current view. null means the next needsReloadImage call
     * returns true.
     */
    private Dimension mImageDimension;
    private int mImageResource;

    public enum ScaleType {
        MATCH_WIDTH,
        CENTER_CROP,
        CENTER_INSIDE,
        MATCH_HEIGHT
    }

    private ScaleType mImageScaleType;

    /**
     * At most one pair is current; replaced pairs are interrupted, and each new loader joins its
     * predecessor.
     */
    private Thread mLoaderSmall;
    private Thread mLoaderBig;
    private ImageView mImage;
    private boolean mImageRemovable = true;
    private ThreadGroup mLoaderThreads;

    public ViewResourceImage(@NonNull Context context, @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMainHandler = new Handler(Looper.getMainLooper());
        mTrashRect = new Rect();
        mSaveDimensions = null;
        mVisibilityCheckerRunning = false;

        mImage = new AppCompatImageView(getContext());
        mImage.setAdjustViewBounds(true);
        setMinimumWidth(1);
        setMinimumHeight(1);
        addView(mImage);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displaymetrics);

        mDisplayRect = new Rect(0, 0, displaymetrics.widthPixels, displaymetrics.heightPixels);

        //this exists only so that we can mass-interrupt all current loaders at once
        mLoaderThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(),
                "ViewResourceImage");

        // Reads the image resource, an index into ScaleType.values() and the adjust-bounds flag.
        // An index outside 0–3 throws ArrayIndexOutOfBoundsException.
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ViewResourceImage, 0, 0);

        try {
            setImageResource(a.getResourceId(2, 0));
            setImageScaleType(ScaleType.values()[a
                    .getInt(1, 0)]);
            mImage.setAdjustViewBounds(a
                    .getBoolean(0, false));
        } finally {
            a.recycle();
        }
    }

    public ViewResourceImage(@NonNull Context context) {
        this(context, null);
    }

    public ViewResourceImage(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The listener is told null for both sizes on every call, even when the resource is unchanged;
     * a reload is triggered only when the id differs.
     */
    public synchronized void setImageResource(@DrawableRes int imageResource) {
        if (mOnImageLoaded != null) {
            mOnImageLoaded.onSmallImageLoaded(this, null);
            mOnImageLoaded.onFullImageLoaded(this, null);
        }

        if (imageResource != this.mImageResource) {
            this.mImageResource = imageResource;
            invalidateImage();
        }
    }

    /**
     * Always re-applies the ImageView mode and asks for a reload; needsReloadImage decides whether
     * new loaders are really built.
     */
    public synchronized void setImageScaleType(ScaleType scaleType) {
        this.mImageScaleType = scaleType;
        applyImageScaleType();
        invalidateImage();
    }

    public ImageView getImage() {
        return mImage;
    }

    public synchronized ScaleType getImageScaleType() {
        return mImageScaleType;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a layout with positive size releases waiting loaders, so they never compute a scale
        // from a zero-sized view.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            synchronized (mLayouted) {
                mLayouted.set(true);
                mLayouted.notifyAll();
            }
        }

        invalidateImage();
    }

    /**
     * For MATCH_WIDTH the minimum height follows the image aspect: a scaled image of 800×400 at a
     * measured width of 1000 gives a minimum height of 500. MATCH_HEIGHT does the same for width.
     */
    private synchronized void applyImageScaleType() {
        switch (mImageScaleType) {
            case CENTER_INSIDE:
                mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case CENTER_CROP:
                mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case MATCH_WIDTH:
                mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mImage.setAdjustViewBounds(true);
                if (mImageDimension != null) {
                    Dimension scaleTo = getImageScale(false).apply(mImageDimension);
                    setMinimumHeight(scaleTo.getHeight() * getMeasuredWidth() / scaleTo.getWidth());
                }
                break;
            case MATCH_HEIGHT:
                mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mImage.setAdjustViewBounds(true);
                if (mImageDimension != null) {
                    Dimension scaleTo = getImageScale(false).apply(mImageDimension);
                    setMinimumWidth(scaleTo.getWidth() * getMeasuredHeight() / scaleTo.getHeight());
                }
                break;
            default:
                mImage.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    /**
     * The target size is the view size, or a fifth of it for the small pass, capped at
     * MAX_BITMAP_SIZE per side. A 1000×2000 view gives 200×400 small and 800×800 full. Sizes that
     * are zero or negative pass through uncapped.
     */
    private synchronized Scale getImageScale(boolean small) {
        int dH = small ? (getHeight() / 5) : getHeight();
        int dW = small ? (getWidth() / 5) : getWidth();

        dW = dW > 0 ? Math.min(MAX_BITMAP_SIZE, dW) : dW;
        dH = dH > 0 ? Math.min(MAX_BITMAP_SIZE, dH) : dH;

        switch (mImageScaleType) {
            case CENTER_INSIDE:
                return Scale.scaleToFitInside(dW, dH);
            case CENTER_CROP:
                return Scale.scaleToFitOutside(dW, dH);
            case MATCH_WIDTH:
                return Scale.scaleToMatchWidth(dW);
            case MATCH_HEIGHT:
                return Scale.scaleToMatchHeight(dH);
            default:
                return Scale.none();
        }
    }

    private synchronized void setImageDimensions(Dimension imageFullDimension) {
        mImageFullDimension = imageFullDimension;
        mImageDimension = getImageScale(false).apply(mImageFullDimension);

    }

    /**
     * Clearing mImageDimension makes needsReloadImage true, so a fresh loader pair is built.
     */
    public void forceReload() {
        mImageDimension = null;
        invalidateImage();
    }

    /**
     * Missing layout or size information always means reload. Otherwise a reload is needed only
     * when the current layout asks for more pixels on some side: loaded 400×300 with a request of
     * 800×600 reloads, while a smaller request keeps the bitmap.
     */
    private boolean needsReloadImage() {
        if (mImageResource == 0) {
            return false;
        }

        if (!mLayouted.get() || mImageFullDimension == null || mImageDimension == null) {
            return true;
        }

        Dimension requestDimension = getImageScale(false).apply(mImageFullDimension);
        boolean reloadNeeded = mImageDimension.getHeight() < requestDimension.getHeight()
                || mImageDimension.getWidth() < requestDimension.getWidth();
        return reloadNeeded;
    }

    /**
     * Interrupts the current pair and builds a new one without starting it. The new big loader
     * joins the old big one and the new small loader joins the old small one. The big loader runs
     * at priority 1 and is started by the small loader's runAfter; the small loader takes the
     * caller's priority.
     */
    protected synchronized void invalidateImage() {
        if (!needsReloadImage()) {
            return;
        }

        Thread oldSmallLoader = mLoaderBig;
        Thread oldLargeLoader = mLoaderSmall;

        //interrupt old project loading
        if (mLoaderSmall != null) {
            mLoaderSmall.interrupt();
        }
        if (mLoaderBig != null) {
            mLoaderBig.interrupt();
        }
        main.run(() -> {
        });

        final Thread newBigLoader = mLoaderBig = createLoaderThread(false, oldSmallLoader, 1, null);
        mLoaderSmall = createLoaderThread(true, oldLargeLoader, Thread.currentThread().getPriority(),
                () -> newBigLoader.start());

        if (mAttachedToWindow) {
            //the visibility check starts the small loader once the view is visible
            startVisibilityCheck();
        }
    }

    @NonNull
    private Thread createLoaderThread(final boolean small, final Thread oldLoader, final int priority,
            final Runnable runAfter) {
        if (mLoaderThreads.isDestroyed()) {
            return null;
        }
        return new Thread(mLoaderThreads, () -> {
            long startMeasurement = PerfCtr.startMeasure();
            try {
                Thread.currentThread().setPriority(priority);
                try {
                    // Lets the superseded loader finish or bail out before this one reads sizes
                    // and replaces mCurrentImage.
                    if (oldLoader != null) {
                        oldLoader.join();
                    }

                    synchronized (mLayouted) {
                        //If the layout is not aplied, we have no chance to get the loading
                        // limitations
                        while (!mLayouted.get()) {
                            mLayouted.wait();
                        }
                    }

                    // Small loaders of all instances share one static semaphore with two permits,
                    // which the finally block below returns.
                    if (small) {
                        mLoadLimit.acquire(1);
                    }

                    try {
                        Thread.sleep(0);
                        ResourceBitmapLoader bmpLoader = new ResourceBitmapLoader(getContext());
                        Dimension dimension = bmpLoader.getBitmapDimensions(mImageResource);
                        // Sizes are stored on the main side. After the small pass the scale type
                        // is applied again, so the MATCH_WIDTH and MATCH_HEIGHT minimums follow
                        // the image's aspect.
                        main.run(() -> {
                            setImageDimensions(dimension);
                            if (small) {
                                applyImageScaleType();
                            }
                        });

                        Interrupt.check();

                        android.graphics.Bitmap bmp = bmpLoader
                                .decodeBitmap(getContext().getResources().getConfiguration(),
                                        mImageResource,
                                        getImageScale(small));

                        Interrupt.check();

                        if (small) {
                            main.run(() -> {
                            });
                        }

                        // Read once into a local so a concurrent setOnImageLoaded cannot change
                        // the target between the null check and the call. The listener runs on
                        // this loader thread.
                        OnImageLoaded onImageLoaded = mOnImageLoaded;
                        if (onImageLoaded != null) {
                            if (small) {
                                onImageLoaded.onSmallImageLoaded(this, bmp);
                            } else {
                                onImageLoaded.onFullImageLoaded(this, bmp);
                            }
                        }

                        Interrupt.check();
                        // The previous bitmap is destroyed before the new one is shown, and
                        // requestLayout is needed because the image size may change.
                        main.run(() -> {
                            if (mCurrentImage != null) {
                                AndroidBitmap.wrap(mCurrentImage).destroy();
                            }
                            mCurrentImage = bmp;
                            mImage.setImageBitmap(bmp);
                            requestLayout();
                        });

                        // For the small loader this starts the big loader. It is reached only
                        // after a successful small pass, so an interrupted or failed preview never
                        // starts the full decode.
                        if (runAfter != null) {
                            runAfter.run();
                        }
                    } finally {
                        if (small) {
                            mLoadLimit.release();
                        }
                    }

                } catch (InterruptedException e) {
                    /* Thread was interrupted so what to do */
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } finally {
                // Runs for every outcome, interrupted ones included, so each loader run is timed.
                PerfCtr.stopMeasure("ImageSize: " + small + ", Resource:" + mImageResource, startMeasurement);
            }
        });
    }

    @Override
    public boolean post(Runnable action) {
        // Both post variants use a handler on the main looper, so they queue work whether or not
        // the view is attached.
        return postDelayed(action, 0);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        return mMainHandler.postDelayed(action, delayMillis);
    }

    /**
     * Posts a first check only when no polling chain is queued.
     */
    protected void startVisibilityCheck() {
        if (!mVisibilityCheckerRunning) {
            post(this::checkVisibilityAndStartLoading);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are not drawn while the view is off screen, which hides an ImageView whose
        // bitmap was dropped.
        if (mVisible) {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * When false, the bitmap is kept off screen and polling stops once the view is visible.
     */
    public void setImageRemovable(boolean removable) {
        mImageRemovable = removable;
    }

    /**
     * Checks whether the view is near the visible display area, frees the image when the view
     * leaves it and starts loading when the view becomes visible.
     */
    protected synchronized void checkVisibilityAndStartLoading() {
        // Growing the global rect by 100 px per side makes near-visible views count. For example,
        // (0,1900)-(1080,2200) on a 1080×1920 display becomes (-100,1800)-(1180,2300), which
        // intersects, so the view is visible.
        int numChecks = 0;
        boolean visibilityChange;
        getGlobalVisibleRect(mTrashRect);
        mTrashRect.right += MAX_PREFETCH_DISTANCE;
        mTrashRect.bottom += MAX_PREFETCH_DISTANCE;
        mTrashRect.top -= MAX_PREFETCH_DISTANCE;
        mTrashRect.left -= MAX_PREFETCH_DISTANCE;

        if ((visibilityChange = mTrashRect.intersect(mDisplayRect)) != mVisible) {
            //now we know, the visibility has changed, so we have to clean up / setup
            //the imageview
            if (mCurrentImage != null) {
                if (visibilityChange) {
                    //visible again, restore the image
                    mImage.setImageBitmap(mCurrentImage);
                    mSaveDimensions = null;
                } else {

                    //clean memory
                    mImage.setImageDrawable(null);
                    // The recycle is posted, so it runs only after setImageDrawable(null) has
                    // taken effect. Clearing mImageDimension forces a reload when the view
                    // returns.
                    if (mImageResource != 0 && mImageRemovable) {
                        //free the bitmap memory
                        final Bitmap tmp = mCurrentImage;
                        post(() -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                tmp.reconfigure(1, 1, Bitmap.Config.ALPHA_8);
                            }
                            tmp.recycle();
                        });
                        mCurrentImage = null;
                        mImageDimension = null;
                    }

                    //save the current layout, otherwise this view would collapse
                    mSaveDimensions = new Point(getMeasuredWidth(), getMeasuredHeight());
                }

            } else if (visibilityChange &&
                    mImageResource != 0 &&
                    mCurrentImage == null) {

                // Resetting the flag lets invalidateImage start a new polling chain. numChecks = 1
                // keeps this call from scheduling a second one.
                mVisibilityCheckerRunning = false;
                //creates new loaders and restarts the visibility check
                invalidateImage();
                numChecks = 1;
            }
            //redraw, drawing depends on the visibility
            invalidate();
        }
        mVisible = visibilityChange;
        if (mLoaderSmall != null && mLoaderSmall.getState() == Thread.State.NEW && mVisible
                && mAttachedToWindow) {
            // A Thread can be started only once, so only a loader that was never started is started.
            mLoaderSmall.start();
        }
        //keep checking while the view is not visible or its image may be removed
        boolean keepChecking = !mVisible || mImageRemovable;

        // Polling stops on detach, or once the view is visible and its image is not removable.
        boolean checkAgain = mAttachedToWindow && keepChecking;
        if (checkAgain && numChecks == 0) {
            mVisibilityCheckerRunning = true;
            postDelayed(this::checkVisibilityAndStartLoading, VISIBILITY_CHECK_INTERVAL);
        } else {
            mVisibilityCheckerRunning = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        startVisibilityCheck();
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        mLoaderThreads.interrupt();
        mImage.setImageBitmap(null);
        if (mCurrentImage != null) {
            AndroidBitmap.wrap(mCurrentImage).destroy();
        }
        mCurrentImage = null;
        mLoaderSmall = null;
        mLoaderBig = null;
        mVisible = false;
        mImageDimension = null;
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        // Cleared before anything else, so loaders built by invalidateImage below wait for the
        // layout of the new configuration. The display rect is re-read because rotation swaps its
        // width and height.
        mLayouted.set(false);
        super.onConfigurationChanged(newConfig);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displaymetrics);
        mDisplayRect.set(0, 0, displaymetrics.widthPixels, displaymetrics.heightPixels);
        invalidateImage();
    }

    public void setOnImageLoaded(OnImageLoaded onImageLoaded) {
        mOnImageLoaded = onImageLoaded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While off screen with a saved size, the child and the view are pinned to that size so a
        // removed bitmap does not collapse the layout.
        if (!mVisible && mSaveDimensions != null) {
            mImage.measure(MeasureSpec.makeMeasureSpec(mSaveDimensions.x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mSaveDimensions.y, MeasureSpec.EXACTLY));
            setMeasuredDimension(mSaveDimensions.x, mSaveDimensions.y);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public static class MyFragment extends Fragment {
        @Override
        public void onTrimMemory(int level) {
            super.onTrimMemory(level);
        }
    }

}
