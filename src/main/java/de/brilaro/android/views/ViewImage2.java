/*
 * Shows one image in a custom view group: either a bitmap set directly, or one loaded lazily by id
 * through an AsyncBitmap loader, with loading, error and selection states drawn on top.
 * setImageAsync only records the requested id and invalidates. onDraw then sees that the requested
 * id differs from the current one, switches to LOADING and queues a load sized from the last
 * measurement through setJob. setJob runs the load at once if a loader exists, or holds it until
 * onAttachedToWindow creates one. MyAsyncBitmapCallbacks drops results from replaced loaders or
 * stale ids, and otherwise either stores and fades in the bitmap or switches to ERROR, where
 * bitmap info providers or a default error handler are offered through a centered info button.
 * onMeasure sizes the view from the bitmap, the image info or the measure spec, and computes
 * source and destination rects per scale type; a decoration frame drawn last holds the selection
 * checkbox.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.bitmap.AsyncBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.IViewHasSelectionAnimation;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * A view group with exactly two direct children: the info button, shown only in error states, and
 * the decoration frame, whose children are drawn only from this view's onDraw; the image itself is
 * painted directly on the canvas.
 */
public class ViewImage2 extends ViewGroup implements DnDAbleView, Destroyable, IViewStateError, IViewHasSelectionAnimation {

    private final static boolean DEBUG_CFWA_4223 = false;
    private final static boolean DEBUG_DELAY_LOADING_ASYNC = false;
    private final static boolean DEBUG_RELOAD = false;
    private final static boolean DEBUG = false;
    /**
     * Shared by every instance; the first constructor call decodes it and later instances reuse
     * it, and onMeasure computes the spinner rects from its size.
     */
    private static Bitmap mBitmapLoading;
    /**
     * Maps the identity hash of each constructed view to the stack trace at construction, filled
     * only while allocation tracking is on; finalize reads it to report where a view that was
     * still attached was created.
     */
    private static final Map<Integer, StackTraceElement[]> mAllocations = new TreeMap<>();
    /**
     * Starts from DEBUG; setTrackAllocations changes it for all later constructions and
     * finalizations.
     */
    private static boolean mTrackAllocations = DEBUG;
    /**
     * Global handler run when the error info button is clicked; setDefaultErrorHandlerAction swaps
     * it for all instances, and null restores the dialog-based default.
     */
    private static ErrorHandlerAction mDefaultErrorHandlerAction = ViewImage2::defaultErrorHandlerAction;
    private Paint mPaintLoading;
    protected Rect mSrcLoading = new Rect(); // source rectangle which is drawn
    protected Rect mDstLoading = new Rect(); // destination rectangle which is drawn
    /**
     * The state just before a loaded bitmap switched the view to OK; during the fade-in onDraw
     * paints the loading or error color beneath the image according to it.
     */
    private State mLastState;
    /**
     * Whether the last drawn frame showed the image scaled below full size; startAnimIfNeeded
     * compares it with isSelected so a select or deselect animation starts only on an actual
     * change.
     */
    private boolean mLastSelected = false;

    // -----------------------------------------------------------------------------
    // INTERNAL STATE MACHINE
    // -----------------------------------------------------------------------------
    private State mState = State.EMPTY;
    /**
     * Null while detached and after setImage or destroy; callbacks compare their own loader
     * against this field to ignore results from loaders that were replaced.
     */
    private AsyncBitmap mAsyncBitmap;
    // -----------------------------------------------------------------------------

    private Bitmap mBitmapCurrent; // the currently drawn bitmap
    private ImageInfo mImgInfo; // the image info if bitmap current is null, may be null
    private Id mImgIdCurrent; // the id of the image being viewed / currently drawn bitmap
    private Id mImgIdNew; // if the image id is different then imgId current, the image to draw has not been completely loaded yet (lazy impl)
    private Rect mSrc = new Rect(); // source rectangle which is drawn
    private Rect mDst = new Rect(); // destination rectangle which is drawn
    private DataSourcePool mLastImgDataSourcePool; // the ds pool of the currently loading image, to reload it, if required
    /**
     * Measuring bounds; the max values start unbounded and the min values at zero, and they are
     * read only during measuring, so changes take effect at the next measure.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;
    private int mMinWidth = 0;
    private int mMinHeight = 0;
    private ScaleType mScaleType = ScaleType.FIT_INSIDE;
    private Gravity mGravity = Gravity.CENTER;
    private boolean mSelectionAnimationEnabled = false;
    private boolean mIsBgVisibleWithImage = true;
    /**
     * The running bitmap info provider lookup; interrupted whenever a new image, a new async
     * request or a new error replaces it.
     */
    private Task mTaskGetBitmapInfo;
    private float mSelectionScale = 1f;
    private int mColorLoading = 0xFFD1D1D1;
    private int mColorError = 0xFF373737;
    private int mColorFitInside = 0xFF373737;
    private String mAsyncBitmapDebugTag = "no_tag";
    /**
     * Tried in insertion order by getBitmapInfo until one of them returns an info.
     */
    private ArrayList<IBitmapInfoProvider> mBitmapInfoProviders = new ArrayList<>();
    /**
     * Spinner angle in degrees, advanced by 5 on every loading frame and wrapped at 360.
     */
    private float mLoadingBitmapRotation = 0;
    private boolean mInfoBtnEnabled = true;
    private ImageButton mInfoBtn;
    private Transformation mTrans = new Transformation();
    private final Paint mPaint;
    private AlphaAnimation mAnimSetBitmap;
    /**
     * A load job waiting for a loader; only the most recent one is kept, and
     * createAsyncBitmapAndRunPendingJob runs and clears it.
     */
    private Runnable mPendingJob = null;
    private FrameLayout mDecorationFrame;
    private Rect mDecorationFramePadding;
    /**
     * Incremented on attach and decremented on detach; setJob creates a loader only while it is
     * positive, and finalize reports a view collected while it is still positive.
     */
    private int mAttachCount;
    private Optional<ISourceNameProvider> mSourceNameProvider = Optional.none();
    private final String mDebugTag = "VI2_" + System.identityHashCode(this);
    private boolean mShowDragging;
    private Animation mAnimSelection;
    /**
     * Size used for measuring and draw rects: the current bitmap's size, or when there is no
     * bitmap, the content area from the last measure.
     */
    private int mBmpWidth;
    private int mBmpHeight;
    /**
     * Result of computePreferredViewSize in the last onMeasure; computePreferredBitmapSize uses it
     * to choose the bitmap size requested from the loader.
     */
    private Size mPrefferedViewSize;
    /**
     * True only inside drawSelection; the decoration frame's dispatchDraw draws its children only
     * while it is set, so decorations appear only through this view's own onDraw and never through
     * the normal child drawing.
     */
    private boolean mDrawingSelection = false;

    public ViewImage2(Context context) {
        super(context);
        // A view group skips onDraw by default, and all image painting happens in onDraw.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        // Records where this view was created so that finalize can report it if the view is
        // collected while still attached.
        if (mTrackAllocations) {
            synchronized (mAllocations) {
                int key = System.identityHashCode(this);
                mAllocations.put(key, Thread.currentThread().getStackTrace());
            }
        }
        // Placeholder bitmap size until a bitmap is set or the first measure replaces it.
        mBmpWidth = 256;
        mBmpHeight = 256;

        if (mBitmapLoading == null) {
            mBitmapLoading = BitmapFactory.decodeResource(context.getResources(), R.drawable.spinner_76_inner_holo);
        }
        mPaintLoading = new Paint();
        // Spinner is drawn at 170 of 255 alpha, filtered and antialiased because it is rotated and
        // scaled.
        mPaintLoading.setAlpha(170);
        mPaintLoading.setAntiAlias(true);
        mPaintLoading.setFilterBitmap(true);
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Error info button, hidden until an error state shows it; onLayout centers it at the
        // fixed size set in onMeasure.
        mInfoBtn = new ImageButton(context);
        mInfoBtn.setBackgroundResource(R.drawable.viewimage_btn_info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mInfoBtn.setForegroundGravity(android.view.Gravity.CENTER);
        }
        mInfoBtn.setVisibility(GONE);
        mInfoBtn.setAlpha(0.9f);
        addView(mInfoBtn);

        mDecorationFrame = new FrameLayout(getContext()) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Skips child drawing when the framework draws the frame as a normal child, so
                // decorations are painted only by drawSelection, after and above the image.
                if (!mDrawingSelection) {
                    return;
                }
                super.dispatchDraw(canvas);
            }
        };
        mDecorationFrame.setVisibility(GONE);
        addView(mDecorationFrame);
        // Leaves the frame visible once construction ends, so it is measured, laid out and drawn.
        setDecorationsVisibility(VISIBLE);
        // The selection decoration fills the frame, and getSelectionScale, setSelected and
        // setSelectionCheckboxStyle find it by type.
        addDecoration(new SelectionDecoration(getContext()));
    }

    /**
     * Starts new anim, if isSelected changed or lastSelected
     * call this methode if the isSelected status changed to make sure that the view is animated.
     * Only the logcial isSelection status of the simple android view is used
     */
    @Override
    public void startAnimIfNeeded() {
        // Selected while the last frame was drawn at full size starts a shrink from 1 to the
        // selection scale; deselected while the last frame was shrunk starts the way back to 1.
        // onDraw updates mLastSelected after each frame, so repeated calls without a change start
        // nothing.
        if (isSelected()) {
            if (!mLastSelected) {
                mAnimSelection = new AnimSelect();
                mAnimSelection.start();
            }
        } else {
            if (mLastSelected) {
                mAnimSelection = createAnimDeselect(false);
                mAnimSelection.start();
            }
        }
    }

    /**
     * Returns the same provider so the caller can keep a reference for later removal.
     */
    public IBitmapInfoProvider addBitmapInfoProvider(IBitmapInfoProvider provider) {
        mBitmapInfoProviders.add(provider);
        return provider;
    }

    /**
     * Provider to use, be compatible with it.
     *
     * @param prov the source name provider, or null to clear it
     */
    public void setSourceNameProvider(ISourceNameProvider prov) {
        if (prov == null) {
            mSourceNameProvider = Optional.none();
        } else {
            mSourceNameProvider = Optional.some(prov);
        }
    }

    public void addBitmapInfoProvider(List<IBitmapInfoProvider> infoProviders) {
        mBitmapInfoProviders.addAll(infoProviders);
    }

    /**
     * Removes the first equal entry and reports whether one was present.
     */
    public boolean removeBitmapInfoProvider(IBitmapInfoProvider provider) {
        return mBitmapInfoProviders.remove(provider);
    }

    /**
     * Returns false when there was nothing to remove, true after clearing a non-empty list.
     */
    public boolean removeAllBitmapInfoProviders() {
        if (mBitmapInfoProviders.isEmpty()) {
            return false;
        }
        mBitmapInfoProviders.clear();
        return true;
    }

    public void setLoadingColor(int argb) {
        mColorLoading = argb;
    }

    public void setErrorColor(int argb) {
        mColorError = argb;
    }

    /**
     * Shrinks the image just enough that the checkbox center moves clear of it, using the checkbox
     * rect in frame coordinates and a margin factor of 1.25. Example: a 200 by 200 view with the
     * checkbox centered at 180, 20 gives fx = (200 - 20 * 1.25) / 200 = 0.875 and fy = (200 - 20 *
     * 1.25) / 200 = 0.875, so the scale is 0.875. Without a visible decoration it falls back to
     * 0.9.
     */
    protected float getSelectionScale() {
        SelectionDecoration decoration = getDecoration(SelectionDecoration.class);
        if (decoration != null && decoration.getVisibility() != View.GONE) {
            final Rect r = decoration.getImageRect();
            final float minSelectionScaleAdditionalFactor = 1.25f; // value should not be trunc to one, for having some pixels not selected
            float fx = (getMeasuredWidth() - (getMeasuredWidth() - r.centerX()) * minSelectionScaleAdditionalFactor) / getMeasuredWidth();
            float fy = (getMeasuredHeight() - r.centerY() * minSelectionScaleAdditionalFactor) / getMeasuredHeight();
            return Math.min(fx, fy);
        }
        return 0.9f;
    }

    private AnimDeselect createAnimDeselect(boolean b) {

        // With true the animation starts at 1 and shows no visible shrink; otherwise it grows from
        // the current selection scale back to 1.
        return new AnimDeselect(b ? 1 : getSelectionScale(), 1);
    }

    @Override
    public void setSelected(boolean selected) {
        // The decoration is updated even when the selection is unchanged, so the checkbox stays in
        // sync before the early return.
        SelectionDecoration decoration = getDecoration(SelectionDecoration.class);
        if (decoration != null) {
            decoration.setSelected(selected);
        }
        if (selected == isSelected()) {
            return;
        }

        // Only the state is stored and a redraw requested; the scale animation starts only when
        // startAnimIfNeeded is called.
        super.setSelected(selected);

        invalidate();
    }

    private String getInternalID() {
        return mDebugTag;
    }

    /**
     * Creates the async bitmap loader and runs a pending load job, if any.
     */
    private void createAsyncBitmapAndRunPendingJob() {
        // The callback needs its loader to recognise stale calls, but the loader is created from
        // the callback, so the instance is set right after creation. The pending job runs only
        // after the field is assigned, because jobs read mAsyncBitmap when they run.
        MyAsyncBitmapCallbacks cb = new MyAsyncBitmapCallbacks();
        mAsyncBitmap = AsyncBitmap.create(cb);
        cb.setInstance(mAsyncBitmap);
        mAsyncBitmapDebugTag = "VI2_" + System.identityHashCode(this);
        mAsyncBitmap.setDebugTag(mAsyncBitmapDebugTag);
        if (mPendingJob != null) {
            mPendingJob.run();
            mPendingJob = null;
        }
    }

    protected void deleteAsyncBitmap() {
        // After this, callbacks still arriving from the destroyed loader fail the instance check
        // and are ignored.
        if (mAsyncBitmap != null) {
            mAsyncBitmap.destroy();
            mAsyncBitmap = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // bitmap info provider
    // ---------------------------------------------------------------------------------------------
    private void getBitmapInfo(final Task.SettableTask<Optional<IBitmapInfoProvider.IBitmapInfo>> task, final Iterator<IBitmapInfoProvider> iter,
                               @NotNull final BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, @NotNull final Id imgId) {
        // Asks the providers one after another on the limited background executor: the first
        // successful result with a present info completes the task, while an error or an empty
        // result moves on to the next provider, and after the last one the task completes with
        // none. The iterator must have at least one element, which the caller ensures by checking
        // the list size.
        IBitmapInfoProvider p = iter.next();
        p.getInfo(bitmapResult, imgId).whenDone(Exec.inLimitedBackground(), task1 -> {
            if (task1.isOk() && task1.get().isPresent()) {
                task.set(task1);
            } else {
                if (iter.hasNext()) {
                    getBitmapInfo(task, iter, bitmapResult, imgId);
                } else {
                    task.set(Result.ok(Optional.<IBitmapInfoProvider.IBitmapInfo>none()));
                }
            }
            return Result.none();
        });

    }

    private static Bitmap colorBitmap(Context ctx, int resid, int color) {
        // Copies the decoded resource into a mutable ARGB_8888 bitmap, releases the decoded one,
        // and multiplies every pixel by the color, so white areas take the color and black ones
        // stay black.
        Bitmap from = BitmapFactory.decodeResource(ctx.getResources(), resid);
        Bitmap ret = Bitmap.createBitmap(from.getWidth(), from.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(ret);
        c.drawBitmap(from, 0, 0, null);
        from.recycle();
        c.drawColor(color, PorterDuff.Mode.MULTIPLY);
        return ret;

    }

    private void startAnimSetBitmap() {
        // Fades the bitmap in from alpha 0 to 1; onDraw samples it on every frame and applies the
        // value to mPaint.
        AlphaAnimation ret = new AlphaAnimation(0, 1f);
        UIProperties.SetDefaultSettingsAnimation(ret);
        ret.start();
        mAnimSetBitmap = ret;
    }

    // ---------------------------------------------------------------------------------------------
    // OnDraw
    // ---------------------------------------------------------------------------------------------

    @Override
    public final void onDraw(Canvas canvas) {
        long start = System.currentTimeMillis();


        // SPECIAL CASE: The image id to be loaded is different then the currently displayed image
        if (mState == State.LOADING || (mImgIdNew != null && (mImgIdNew != mImgIdCurrent))) {

            // we gonna draw a background first
            canvas.drawColor(mColorLoading);

            // then we gonna draw the rotated spinner
            canvas.save();
            // Rotates around the spinner's own center so it spins in place.
            canvas.rotate(mLoadingBitmapRotation, mDstLoading.centerX(), mDstLoading.centerY());
            canvas.drawBitmap(mBitmapLoading, mSrcLoading, mDstLoading, mPaintLoading);
            canvas.restore();
            mLoadingBitmapRotation = (mLoadingBitmapRotation + 5) % 360;

            // Keeps the spinner turning by redrawing about every 10 ms for as long as this branch
            // is taken.
            postDelayed(() -> invalidate(), 10);

            // check if the loading image id is new overwrites the current image id
            // only lazily start the loader (to reduce pressure on race conditions)
            // set state to loading and start loader
            if (mImgIdNew != null && mImgIdNew != mImgIdCurrent) {

                // Uses the last measurement, so the loader is asked for a bitmap of roughly the
                // content size.
                final Size s = computePreferredBitmapSize();

                setState(State.LOADING);
                // The pending id becomes current and the pending slot is cleared, so the load is
                // queued only once; the id also travels as the load's tag, which
                // onLoadCompleteOptional compares with mImgIdCurrent to drop results from older
                // requests.
                final Optional<Id> imgId = Optional.some(mImgIdCurrent = mImgIdNew);
                mImgIdNew = null;

                // Chooses how the loader shapes the bitmap: fit inside, fit inside filled with
                // mColorFitInside, or a crop for NONE and FIT_OUTSIDE, centered or kept at the
                // bottom according to the gravity.
                if (mScaleType == ScaleType.FIT_INSIDE) {
                    // The lambda reads mAsyncBitmap only when it runs, so a job deferred by setJob
                    // uses the loader created on attach.
                    setJob(() -> mAsyncBitmap.load(mLastImgDataSourcePool, imgId.get(),
                            BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), s.w, s.h), imgId));

                } else if (mScaleType == ScaleType.FIT_INSIDE_AND_FILL) {
                    setJob(() -> mAsyncBitmap.load(mLastImgDataSourcePool, imgId.get(),
                            BitmapLookAndFeelFactory.fitInsideFill(AndroidGraphics.getInstance(), s.w, s.h, mColorFitInside), imgId));
                } else {

                    // if the vertical gravity is by default centered, we can do a regular "cropToFill" operation
                    // otherwise we may want to favor the bottom region, so we shift to the bottom
                    if (mGravity == Gravity.CENTER) {
                        setJob(() -> mAsyncBitmap.load(mLastImgDataSourcePool, imgId.get(),
                                BitmapLookAndFeelFactory.cropCenter(AndroidGraphics.getInstance(), s.w, s.h), imgId));

                    } else {
                        setJob(() -> mAsyncBitmap.load(mLastImgDataSourcePool, imgId.get(),
                                BitmapLookAndFeelFactory.cropCenterBottom(AndroidGraphics.getInstance(), s.w, s.h), imgId));
                    }
                }
            }
        }

        // SPECIAL CASE: The bitmap could not be loaded -> paint colorError
        else if (mState == State.ERROR) {
            // The background is drawn first, then covered completely by the error color.
            super.onDraw(canvas);
            canvas.drawColor(mColorError);
        }

        // NORMAL CASE (result == OK or EMPTY)
        else {
            // Hook for subclasses, drawn before everything else in the normal path.
            drawAdditionalBackgrounds(canvas);
            // While dragging is shown, neither background nor image is drawn, only the
            // decorations.
            if (!mShowDragging) {


                if (mIsBgVisibleWithImage) {
                    super.onDraw(canvas); // only for drawing the background
                }

                if (mBitmapCurrent != null) {

                    // While the image is shown shrunk for selection, the loading color fills the
                    // margin that the smaller image leaves uncovered.
                    if (mSelectionAnimationEnabled && (isSelected() || (mAnimSelection != null && !mAnimSelection.hasEnded()))) {
                        canvas.drawColor(mColorLoading);
                    } else {
                        // During the fade-in the previous state's color is painted underneath, so
                        // the image fades in over the loading or error fill it replaces.
                        if (mAnimSetBitmap != null && !mAnimSetBitmap.hasEnded()) {
                            if (mLastState == State.LOADING) {
                                canvas.drawColor(mColorLoading);
                            } else if (mLastState == State.ERROR) {
                                canvas.drawColor(mColorError);
                            }
                        }
                    }

                    // paint animation if set by setImage
                    if (mAnimSetBitmap != null && !mAnimSetBitmap.hasEnded()) {
                        // Samples the fade animation and keeps invalidating until it has ended,
                        // then the paint returns to full opacity.
                        mAnimSetBitmap.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
                        mPaint.setAlpha((int) (mTrans.getAlpha() * 255f));
                        invalidate();
                    } else {
                        mPaint.setAlpha(255);
                    }

                    // paint selection animation if set by setSelected
                    if (mSelectionAnimationEnabled && (isSelected() || (mAnimSelection != null && !mAnimSelection.hasEnded()))) {
                        canvas.save(Canvas.MATRIX_SAVE_FLAG);
                        float scale;
                        if (mAnimSelection != null && !mAnimSelection.hasEnded()) {
                            mAnimSelection.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
                            // The animation's alpha value is used as the scale factor: AnimSelect
                            // runs from 1 to the selection scale and AnimDeselect back to 1.
                            scale = mTrans.getAlpha();
                            invalidate();
                        } else {
                            // Selected with no animation running keeps the image at the fixed
                            // selection scale, for example 0.875.
                            scale = getSelectionScale();
                        }
                        // Scales around the center of the destination rect so the image shrinks
                        // toward its middle.
                        canvas.scale(scale, scale, mDst.centerX(), mDst.centerY());
                        drawImage(canvas, mBitmapCurrent, mSrc, mDst, mPaint);
                        canvas.restore();
                        // A deselect animation that ends at exactly 1 makes this false, so the
                        // next startAnimIfNeeded does not start another deselect.
                        mLastSelected = scale < 1;

                    } else {
                        drawImage(canvas, mBitmapCurrent, mSrc, mDst, mPaint);
                        mLastSelected = false;
                    }

                }

                // Hook for subclasses, drawn after the image in the normal path only.
                postDrawBitmap(canvas);

            }

        }
        // Decorations are drawn in every branch, on top of the spinner, error fill or image.
        drawSelection(canvas, isSelected());
    }

    protected void drawSelection(Canvas canvas, boolean selected) {
        // Lets the frame's dispatchDraw draw its children; the finally block resets the flag even
        // if drawing throws.
        mDrawingSelection = true;
        try {
            synchronized (mDecorationFrame) {
                if (mDecorationFrame.getVisibility() == View.VISIBLE) {
                    canvas.save();
                    // The frame was laid out at the padding offset, so the canvas is moved by the
                    // same amount before drawing it directly.
                    canvas.translate(getDecorationFramePadding().left, getDecorationFramePadding().top);
                    mDecorationFrame.draw(canvas);
                    canvas.restore();
                }
            }

        } finally {
            mDrawingSelection = false;
        }
    }

    protected Rect getDecorationFramePadding() {
        // One rect is reused and refreshed from the current padding on every call, so callers must
        // not keep it.
        if (mDecorationFramePadding == null) {
            mDecorationFramePadding = new Rect();
        }
        mDecorationFramePadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        return mDecorationFramePadding;
    }

    protected void drawAdditionalBackgrounds(Canvas canvas) {
    }

    protected void postDrawBitmap(Canvas canvas) {
    }

    /**
     * Hook for subclasses to change how the image is painted; both the normal and the selection
     * paths go through it.
     */
    protected void drawImage(Canvas canvas, Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    // ---------------------------------------------------------------------------------------------
    // New Async Bitmap Interactions
    // ---------------------------------------------------------------------------------------------

    public void setImage(IBitmap image) {
        // Wraps the IBitmap as a platform bitmap; null clears the view.
        if (image != null) {
            setImage(AndroidBitmap.createAndroidBitmap(image).unwrap());
        } else {
            setImage((Bitmap) null);
        }
    }

    private void setState(State s) {
        mState = s;
        // Hides the info button when loading or empty; OK and ERROR leave it as it is, and the
        // error paths decide about it themselves.
        if (s == State.LOADING ||
            s == State.EMPTY) {
            mInfoBtn.setVisibility(View.GONE);
        }
        onStateSet(s);
    }

    protected void onStateSet(State s) {
    }

    public State getState() {
        return mState;
    }

    public void clearImage() {
        // The state becomes OK rather than EMPTY, so onDraw takes the normal path and draws only
        // the background.
        setImage((Bitmap) null);
    }

    public void setImage(Bitmap bitmap) {
        // Resets every loading field and destroys the loader, so callbacks from it are ignored
        // afterwards; a later setImageAsync recreates a loader in setJob if the view is attached.
        mLastImgDataSourcePool = null;
        mImgIdCurrent = null;
        mImgIdNew = null;
        mImgInfo = null;
        mBitmapCurrent = null;
        deleteAsyncBitmap();
        this.mPendingJob = null;
        if (mTaskGetBitmapInfo != null) {
            mTaskGetBitmapInfo.interrupt();
        }
        setState(State.OK);
        mBitmapCurrent = bitmap;
        // A size change needs a new layout, since the view size depends on the bitmap size; the
        // same size only needs a redraw, and both run on the main thread. With null, no redraw is
        // requested here.
        if (mBitmapCurrent != null) {
            if (mBmpWidth != mBitmapCurrent.getWidth() || mBmpHeight != mBitmapCurrent.getHeight()) {
                mBmpWidth = mBitmapCurrent.getWidth();
                mBmpHeight = mBitmapCurrent.getHeight();
                main.run(() -> requestLayout());
            } else {
                main.run(() -> invalidate());
            }

        }
    }

    public boolean setImageAsync(DataSourcePool ds, Id imgId) {
        // Passes the current id so that requesting the image already shown can be skipped.
        return setImageAsync(ds, mImgIdCurrent, imgId);
    }

    public boolean setImageAsync(DataSourcePool ds, DTO dto) {
        return setImageAsync(ds, mImgIdCurrent, dto.get(DTId.class).get());
    }


    public void setLoading() {
        // Clears everything first, then shows the spinner with no image id being loaded.
        setImage((Bitmap) null);
        setState(State.LOADING);
        main.run(() -> invalidate());
    }

    protected void setJob(Runnable r) {
        // Without a loader the job waits and replaces any earlier pending job; a loader is created
        // at once only if the view is attached, otherwise onAttachedToWindow creates it and runs
        // the job.
        if (mAsyncBitmap == null) {
            mPendingJob = r;
            if (mAttachCount > 0) {
                createAsyncBitmapAndRunPendingJob();
            }
        } else {
            r.run();
        }

    }

    public void setImageInfo(@Nullable ImageInfo imgInfo) {
        // While no bitmap is set, onMeasure sizes the view from this info's rotated size and
        // computePreferredBitmapSize uses the measured size; loading a bitmap clears it again.
        mImgInfo = imgInfo;
    }

    private synchronized boolean setImageAsync(DataSourcePool ds, Id lastLoadedImgId, Id user_imgId) {
        // With the info button visible or the state ERROR or EMPTY the same-id check is skipped,
        // so the same id is requested again; reload paths rely on this.
        if (mInfoBtn.getVisibility() == VISIBLE || !(mState == State.OK || mState == State.LOADING)) {

        } else {
            if (lastLoadedImgId != null && lastLoadedImgId.equals(user_imgId)) {
                return false;
            }
        }

        // Cancels the running load and info lookup and stores only the pool and the new id; the
        // load itself is queued by the next onDraw. Returns false only when the same id was
        // skipped.
        mBitmapCurrent = null;
        // cancels an still running image decoder, which may implicitely delete an image info, so we need to clear / reset this
        if (mAsyncBitmap != null) {
            mAsyncBitmap.cancel();
        }
        if (mTaskGetBitmapInfo != null) {
            mTaskGetBitmapInfo.interrupt();
        }
        mLastImgDataSourcePool = ds;
        mImgIdNew = user_imgId;
        invalidate();
        return true;
    }

    public void setImage(int resId) {
        // A resource that fails to decode clears the view and logs the resource id.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);

        if (bitmap != null) {
            setImage(AndroidBitmap.wrap(bitmap));
        } else {
            setImage((Bitmap) null);

            Log.e(getClass(), "Failed to decode resource: " + resId);
        }

    }

    public void setImageMaxHeightDIP(int resId, int maxHeightDip) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        int maxHeightPx = UIProperties.dipToPix(maxHeightDip);
        // Only shrinks, keeping the aspect ratio: a 400 by 200 bitmap with a 100 px limit gets f =
        // 0.5 and becomes 200 by 100. The limit is also stored as the max height, so measuring
        // respects it.
        if (bitmap.getHeight() > maxHeightPx) {
            float f = (float) maxHeightPx / (float) bitmap.getHeight();
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * f), (int) (bitmap.getHeight() * f), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        setImage(AndroidBitmap.wrap(bitmap));
        setMaxHeight(maxHeightPx);
    }

    public void setImageMaxHeightPx(int resId, int maxHeightPx) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        // Same as the dp variant, but the limit is already in pixels.
        if (bitmap.getHeight() > maxHeightPx) {
            float f = (float) maxHeightPx / (float) bitmap.getHeight();
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * f), (int) (bitmap.getHeight() * f), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        setImage(AndroidBitmap.wrap(bitmap));
        setMaxHeight(maxHeightPx);
    }

    // ---------------------------------------------------------------------------------------------
    // Measuring functionality
    // ---------------------------------------------------------------------------------------------

    /**
     * Computes the preferred view size which can be larger than the actual available dimensions. The constraints should be respected as
     * good as possible, however since most of the time we have either measure spec mode EXACTLY or AT_MOST for the dimension, this
     * is not possible for a long side which is larger than the screen size. In this case the larger value is preferred and later the
     * onMeasure call might explicitely choose to respect the measure spec and ignore the bitmaps dimension completely.
     */
    private Size computePreferredViewSize(int widthMeasureSpec, int heightMeasureSpec) {
        int wms = MeasureSpec.getMode(widthMeasureSpec);
        int hms = MeasureSpec.getMode(heightMeasureSpec);
        int wmss = MeasureSpec.getSize(widthMeasureSpec);
        int hmss = MeasureSpec.getSize(heightMeasureSpec);

        Size s = new Size();

        // View has no constraints, so it can have whatever size it wants
        if (wms == MeasureSpec.UNSPECIFIED && hms == MeasureSpec.UNSPECIFIED) {
            s.w = Integer.MAX_VALUE;
            s.h = Integer.MAX_VALUE;
        }

        // VIEW HAS AT LEAST ONE CONSTRAINT
        else {

            // choose the width
            if (wms == MeasureSpec.EXACTLY) {
                // EXACTLY takes the spec size clamped to the min and max values, and the min wins
                // when the two conflict.
                s.w = Math.max(mMinWidth, Math.min(wmss, mMaxWidth));
            } else if (wms == MeasureSpec.UNSPECIFIED) {
                s.w = Math.max(mMinWidth, Math.min(Integer.MAX_VALUE, mMaxWidth));
            } else { // MeasureSpec.AT_MOST
                // AT_MOST caps both the min and the max at the spec size: with a spec of 500, min
                // 0 and max unbounded the result is 500.
                s.w = Math.max(Math.min(wmss, mMinWidth), Math.min(wmss, mMaxWidth));
            }

            // choose the height
            if (hms == MeasureSpec.EXACTLY) {
                s.h = Math.max(mMinHeight, Math.min(hmss, mMaxHeight));
            } else if (hms == MeasureSpec.UNSPECIFIED) {
                s.h = Math.max(mMinHeight, Math.min(Integer.MAX_VALUE, mMaxHeight));
            } else { // MeasureSpec.AT_MOST
                s.h = Math.max(Math.min(hmss, mMinHeight), Math.min(hmss, mMaxHeight));
            }

            // unconstraint -> AT_MOST: reduce the value to the smaller side of AT_MOST
            if (wms != MeasureSpec.EXACTLY) {
                s.w = Math.min(s.w, s.h);
            }

            if (hms != MeasureSpec.EXACTLY) {
                s.h = Math.min(s.w, s.h);
            }

        }

        return s;
    }

    public Rect getBitmapTargetRect() {
        // Returns the live destination rect, which changes with every measure and load.
        return mDst;
    }

    /**
     * compute the rectangles
     */
    private void computeDrawRects(int bw, final int bh, final int w, final int h) {

        // Content area inside the padding; every scale type places the bitmap inside it.
        final int max_w = w - getPaddingLeft() - getPaddingRight();
        final int max_h = h - getPaddingTop() - getPaddingBottom();
        int rel_w;
        int rel_h;

        // measure the destination rects depending on the scale type
        switch (mScaleType) {

            case FIT_OUTSIDE: {

                // we *never* want the bitmap to be scaled using match_parent, because
                // here the whole logic depends on that the bitmap is a subrect of the
                // original one

                float scale = UtilMath.fitOutside(bw, bh, max_w, max_h);

                // Picks the centered part of the bitmap that covers the content area after
                // scaling: with a 400 by 400 bitmap, a 100 by 100 area and a scale of 0.5, x = 200
                // - 50 / 0.5 = 100, so the source spans 100 to 300. The destination is the whole
                // content area.
                int x = Math.round(bw / 2 - max_w / 2 / scale);
                if (mGravity == Gravity.CENTER) {
                    int y = Math.round(bh / 2 - max_h / 2 / scale);
                    mSrc.set(x, y, bw - x, bh - y);
                } else {
                    // Bottom gravity keeps the bottom edge: the source starts where the unrendered
                    // height ends, so only the top is cropped.
                    float renderHeight = max_h / scale; // how much we want to render
                    float missingHeight = bh - renderHeight;
                    int y = Math.round(missingHeight);
                    mSrc.set(x, y, bw - x, Math.round(y + renderHeight));
                }

                rel_w = max_w;
                rel_h = max_h;
                break;
            }

            case NONE: {

                // the image must be crop without scaling as centered as possible,
                // there should be no *net* whitespace, since even w_center_crop has no net whitespace
                if (bw < max_w) {
                    // No scaling: a side smaller than the area is centered with equal margins, and
                    // a larger one is cropped equally from both ends. Subtraction binds tighter
                    // than the shift, so the difference is halved: a 100 px bitmap in a 300 px
                    // area gives a margin of 100 and a destination from 100 to 200.
                    int do_w = max_w - bw >> 1;
                    mSrc.left = 0;
                    mSrc.right = bw;
                    mDst.left = do_w;
                    mDst.right = max_w - do_w;
                } else {
                    int do_w = bw - max_w >> 1;
                    mSrc.left = do_w;
                    mSrc.right = bw - do_w;
                    mDst.left = 0;
                    mDst.right = max_w;
                }
                if (bh < max_h) {
                    int do_h = max_h - bh >> 1;
                    mSrc.top = 0;
                    mSrc.bottom = bh;
                    mDst.top = do_h;
                    mDst.bottom = max_h - do_h;
                } else {
                    int do_h = bh - max_h >> 1;
                    mSrc.top = do_h;
                    mSrc.bottom = bh - do_h;
                    mDst.top = 0;
                    mDst.bottom = max_h;
                }

                // if no scaling is selected, the view may be large enough to have the image
                // only as one part of available area, so we want to align it in the info panel
                mDst.offset(getPaddingLeft(), getPaddingTop());

                return;
            }
            // scale to fit inside

            default: {
                // FIT_INSIDE and FIT_INSIDE_AND_FILL show the whole bitmap, scaled by
                // UtilMath.fitInside within the area and the padded minimum sizes.
                int min_w = mMinWidth + getPaddingLeft() + getPaddingRight();
                int min_h = mMinHeight + getPaddingTop() + getPaddingBottom();
                float scale = UtilMath.fitInside(bw, bh, max_w, max_h, min_w, min_h);

                mSrc.set(0, 0, bw, bh);
                rel_w = Math.round(bw * scale);
                rel_h = Math.round(bh * scale);
            }
        }

        // Centers the scaled size in the content area: with a 300 px wide view, no padding and a
        // 200 px image, x = 150 - 100 = 50.
        int x = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2 - rel_w / 2;
        int y = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2 - rel_h / 2;

        mDst.set(x, y, rel_w + x, rel_h + y);
    }

    private Size computePreferredBitmapSize() {
        int w, h;
        // Uses the preferred size from the last measure when there is no image info, otherwise the
        // measured size; before the first measure the measured size is 0.
        if (mPrefferedViewSize != null && mImgInfo == null) {
            w = mPrefferedViewSize.w - getPaddingLeft() - getPaddingRight();
            h = mPrefferedViewSize.h - getPaddingTop() - getPaddingBottom();
            // For FIT_OUTSIDE an unbounded side copies the other, so the loader gets a square
            // request instead of an unbounded one.
            if (mScaleType == ScaleType.FIT_OUTSIDE) {
                if (mPrefferedViewSize.w == Integer.MAX_VALUE) {
                    w = h;
                } else {
                    if (mPrefferedViewSize.h == Integer.MAX_VALUE) {
                        h = w;
                    }
                }
            }
        } else {
            w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        }
        return new Size(w, h);
    }

    private Size computeViewSize(int bw, int bh, int widthMeasureSpec, int heightMeasureSpec) {
        final int wms = MeasureSpec.getMode(widthMeasureSpec);
        final int hms = MeasureSpec.getMode(heightMeasureSpec);
        final int wmss = MeasureSpec.getSize(widthMeasureSpec);
        final int hmss = MeasureSpec.getSize(heightMeasureSpec);
        final Size s = new Size();

        // The min values include the padding while the max values exclude it, and both bound the
        // area available to the bitmap.
        final int min_w = mMinWidth + getPaddingLeft() + getPaddingRight();
        final int min_h = mMinHeight + getPaddingTop() + getPaddingBottom();
        final int max_w = mMaxWidth - getPaddingLeft() - getPaddingRight();
        final int max_h = mMaxHeight - getPaddingTop() - getPaddingBottom();

        int rel_w;
        // EXACTLY gives the spec size minus padding; UNSPECIFIED gives the max clamped below by
        // the min; AT_MOST gives the spec size minus padding, capped by the max and raised to the
        // min.
        if (wms == MeasureSpec.EXACTLY) {
            rel_w = wmss - getPaddingLeft() - getPaddingRight();
        } else if (wms == MeasureSpec.UNSPECIFIED) {
            rel_w = Math.max(min_w, Math.min(Integer.MAX_VALUE, max_w));
        } else {
            rel_w = Math.max(min_w, Math.min(wmss - getPaddingLeft() - getPaddingRight(), max_w));
        }
        int rel_h;
        if (hms == MeasureSpec.EXACTLY) {
            rel_h = hmss - getPaddingTop() - getPaddingBottom();
        } else if (hms == MeasureSpec.UNSPECIFIED) {
            rel_h = Math.max(min_h, Math.min(Integer.MAX_VALUE, max_h));
        } else {
            rel_h = Math.max(min_h, Math.min(hmss - getPaddingTop() - getPaddingBottom(), max_h));
        }

        float scale;
        // With no constraint at all the bitmap keeps its natural size; otherwise it is fitted into
        // the area: for a 400 by 200 bitmap, width EXACTLY 200 and height AT_MOST 1000, a fit
        // scale of 0.5 gives 200 by 100.
        if (wms == MeasureSpec.UNSPECIFIED && hms == MeasureSpec.UNSPECIFIED) {
            scale = 1;
        } else {
            scale = UtilMath.fitInside(bw, bh, rel_w, rel_h, min_w, min_h);
        }

        // Exact sides keep the spec size; other sides take the scaled bitmap plus padding.
        if (wms == MeasureSpec.EXACTLY) {
            s.w = wmss;
        } else {
            s.w = (int) (bw * scale) + getPaddingLeft() + getPaddingRight(); //default
        }

        if (hms == MeasureSpec.EXACTLY) {
            s.h = hmss;
        } else {
            s.h = (int) (bh * scale) + getPaddingTop() + getPaddingBottom(); //default
        }

        return s;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // default values for undefined image info is set in this methode.
        // the preffered view size can now only be computed, once
        // the default values for undefined data are set correctly.
        // in this methode we can garantee that this errornous case wont appear.
        // ----------------------------------------------------------------------------------------------------------


        // preffered view size will compute the largest possible size.
        // (-> resolve dependency problem: the measure larger than the component.)
        // its suggested to compute it in onMeasure methode.
        // (without optimizing the image for measurement once before doing this and the derive the scaling procedure
        // to compute the image scale factor independently and after we finished the derived size in measured width and height)
        // that acts not applicable for our scope.
        // -----------------------------------------------------------------------------------------------------------

        // this is the corner case with view which provides no size restriction
        if (widthMeasureSpec == MeasureSpec.UNSPECIFIED && heightMeasureSpec == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(0, 0);
            return;
        }
        // Stored for computePreferredBitmapSize, which runs when onDraw queues a load.
        mPrefferedViewSize = computePreferredViewSize(widthMeasureSpec, heightMeasureSpec);
        int w, h;
        // The size comes from the bitmap if there is one, else from the image info, else from the
        // preferred size, where an unbounded side copies the other.
        if (mBitmapCurrent == null) {
            if (mImgInfo == null) {
                w = mPrefferedViewSize.w;
                h = mPrefferedViewSize.h;
                if (w == Integer.MAX_VALUE) {
                    w = h; // our concept is that we scale down to the smaller one per default
                } else {
                    if (h == Integer.MAX_VALUE) {
                        h = w;
                    }
                }
            } else {
                Dimension d = mImgInfo.getRotatedSize();
                Size s = computeViewSize(d.getWidth(), d.getHeight(), widthMeasureSpec, heightMeasureSpec);
                w = s.w;
                h = s.h;
            }
        } else {
            Size s = computeViewSize(mBmpWidth, mBmpHeight, widthMeasureSpec, heightMeasureSpec);
            w = s.w;
            h = s.h;
        }

        if (mBitmapCurrent == null) {
            // Without a bitmap the content area becomes the assumed bitmap size, so the draw rects
            // cover it completely.
            mBmpWidth = w - getPaddingLeft() - getPaddingRight();
            mBmpHeight = h - getPaddingTop() - getPaddingBottom();
        }
        computeDrawRects(mBmpWidth, mBmpHeight, w, h);

        setMeasuredDimension(w, h);


        // compute the metrics of the loading spinner
        if (mBitmapLoading != null) {
            int iw = mBitmapLoading.getWidth();
            int ih = mBitmapLoading.getHeight();
            // The spinner is fitted into the content area, halved, and capped at 48 dp high: a 100
            // px spinner with a fit scale of 4 gives 2, which at 3 px per dp is capped to 144 /
            // 100 = 1.44. It is then centered like the image.
            float scale = UtilMath.fitInside(iw, ih, w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
            scale *= 0.5f; // reduce to 50 percent (impl it like this)

            // limit to 48 dp
            float targetHeight = UIProperties.dipToPix(48f);
            float newScale = Math.min(scale, targetHeight / ih);
            scale = newScale;

            mSrcLoading.set(0, 0, iw, ih);
            int laW = (int) (iw * scale);
            int laH = (int) (ih * scale);
            int x = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2 - laW / 2;
            int y = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2 - laH / 2;
            mDstLoading.set(x, y, laW + x, laH + y);
        }
        // The info button always measures as an exact 54 dp square.
        int imgLoadingInfoBtnMeasureWidth = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(54f), MeasureSpec.EXACTLY);
        int imgLoadingInfoBtnMeasureHeight = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(54f), MeasureSpec.EXACTLY);

        mInfoBtn.measure(imgLoadingInfoBtnMeasureWidth, imgLoadingInfoBtnMeasureHeight);

        synchronized (mDecorationFrame) {
            if (mDecorationFrame.getVisibility() != GONE) {
                // The decoration frame takes the measured size minus padding, exactly, matching
                // its layout in onLayout.
                mDecorationFrame.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getDecorationFramePadding().left - getDecorationFramePadding().right,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getDecorationFramePadding().top - getDecorationFramePadding().bottom, MeasureSpec.EXACTLY));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // DnDAbleView
    // ---------------------------------------------------------------------------------------------

    @Override
    public void drawDnD(Canvas canvas) {
        // Draws the drag image with the same rects and paint as the screen image, and skips a
        // recycled bitmap.
        if (getBackground() != null) {
            getBackground().draw(canvas);
        }
        if (mBitmapCurrent != null && !mBitmapCurrent.isRecycled()) {
            canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, mPaint);
        }
    }

    @Override
    public int getDnDWidth() {
        // Background bounds take priority over the bitmap size, and the result is 0 when there is
        // neither.
        int ret = 0;
        if (this.getBackground() != null) {
            ret = getBackground().getBounds().width();
        } else if (mBitmapCurrent != null) {
            ret = mBitmapCurrent.getWidth();
        }
        return ret;
    }

    @Override
    public int getDnDHeight() {
        int ret = 0;
        if (this.getBackground() != null) {
            ret = getBackground().getBounds().height();
        } else if (mBitmapCurrent != null) {
            ret = mBitmapCurrent.getHeight();
        }
        return ret;
    }

    @Override
    public boolean isDragable() {
        // Only a shown bitmap outside the error state can be dragged.
        return mBitmapCurrent != null && mState != State.ERROR;
    }

    @Override
    protected void onDetachedFromWindow() {
        --mAttachCount;

        // Detaching drops the loader, the pending job, the ids and the bitmap, so a reattached
        // view needs a new setImage or setImageAsync to show an image again.
        destroy();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        ++mAttachCount;
        super.onAttachedToWindow();
        // Each attach creates a fresh loader and runs the job that was waiting for it.
        createAsyncBitmapAndRunPendingJob();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The info button is centered in the whole view, and the frame is laid out inside the
        // padding using coordinates relative to this view.
        final int py = getMeasuredHeight() / 2 - mInfoBtn.getMeasuredHeight() / 2;
        final int px = getMeasuredWidth() / 2 - mInfoBtn.getMeasuredWidth() / 2;
        if (mInfoBtn.getVisibility() == VISIBLE) {
            mInfoBtn.layout(
                    px, py, px + mInfoBtn.getMeasuredWidth(), py + mInfoBtn.getMeasuredHeight());
        }

        synchronized (mDecorationFrame) {
            if (mDecorationFrame.getVisibility() != GONE) {
                mDecorationFrame.layout(getDecorationFramePadding().left, getDecorationFramePadding().top,
                        r - l - getDecorationFramePadding().right,
                        b - t - getDecorationFramePadding().bottom);
            }
        }
    }

    public void setInfoButtonEnabled(boolean b) {
        mInfoBtnEnabled = b;
    }


    private void setViewStateToError(@NonNull DSErr err) {
        List<DSErr> err1 = new ArrayList<>();
        err1.add(err);
        setViewStateToError(err1);
    }

    @Override
    public void setViewStateToError(@NonNull List<? extends DSErr> err) {
        // Builds a failed result from the data source errors and attributes it to the current id.
        setViewStateToError(BitmapLookAndFeel.AdvancedBitmapResult.failedDS((List) err), mImgIdCurrent);
    }

    private void setViewStateToError(@NotNull final BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, final Id errImgId) {
        // Sets ERROR and calls the subclass hook first; then the info button is either hidden,
        // filled from a bitmap info provider, or set to the default error handler.
        setState(State.ERROR);
        onLoadError(bitmapResult, errImgId);
        // With the info button disabled it is hidden, the lookup is cancelled, and the method
        // returns before the redraw request at the end.
        if (!mInfoBtnEnabled) {
            mInfoBtn.setClickable(false);
            mInfoBtn.setVisibility(GONE);
            if (mTaskGetBitmapInfo != null) {
                mTaskGetBitmapInfo.interrupt();
            }
            return;
        } else {
            if (errImgId != null && mBitmapInfoProviders.size() > 0) {
                Task.SettableTask<Optional<IBitmapInfoProvider.IBitmapInfo>> task = Task.SettableTask.create();
                if (mTaskGetBitmapInfo != null) {
                    mTaskGetBitmapInfo.interrupt();
                }
                mTaskGetBitmapInfo = task;
                // Starts the provider chain; its result is handled on the main thread because it
                // changes the info button.
                getBitmapInfo(task, mBitmapInfoProviders.iterator(), bitmapResult, errImgId);
                task.whenDone(Exec.inMain(), (Function<Result<?, ?>, Result<Optional<IBitmapInfoProvider.IBitmapInfo>, Err<?>>>) infoProvResult -> {
                    if (infoProvResult.isOk()) {
                        if (infoProvResult.get().isPresent()) {
                            final IBitmapInfoProvider.IBitmapInfo info = infoProvResult.get().get();
                            if (info != null) {

                                mInfoBtn.setClickable(true);
                                mInfoBtn.setVisibility(View.VISIBLE);
                                mInfoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                mInfoBtn.setImageResource(info.getIcoResId());
                                mInfoBtn.setOnClickListener(v -> {
                                    // Clicking shows the spinner and asks the provider; when it
                                    // finishes the state returns to ERROR, and a returned DTO is
                                    // loaded as a new image, while no result reloads the current
                                    // id, which setImageAsync does not skip because the button is
                                    // visible and the state is ERROR.
                                    setState(State.LOADING);
                                    info.onClickInfo().whenDone(Exec.inMain(), (Function<Result<?, ?>, Result<Optional<DTO>, Err<?>>>) iidResult -> {
                                        setState(State.ERROR);
                                        if (mLastImgDataSourcePool != null) {
                                            if (iidResult.isOk() && iidResult.get().isPresent()) {
                                                mInfoBtn.setVisibility(View.GONE);
                                                setImageAsync(mLastImgDataSourcePool, iidResult.get().get());
                                            } else {
                                                mInfoBtn.setVisibility(View.VISIBLE);
                                                setImageAsync(mLastImgDataSourcePool, mImgIdCurrent);
                                            }
                                        } else {
                                            mInfoBtn.setVisibility(View.VISIBLE);
                                        }
                                        return Result.none();
                                    });
                                });
                            }
                        } else {
                            // No provider had an info for this image, so the button stays hidden.
                            mInfoBtn.setClickable(false);
                            mInfoBtn.setVisibility(View.GONE);
                        }
                        // Everything is ok
                    } else {
                        // The provider lookup itself failed, so the default error button is shown
                        // with its error and a reload action.
                        setViewStateToErrorDefaultDlg(infoProvResult.getErr(), this::tryReloadingCurrentImg);
                    }
                    return Result.none();
                });
            } else {
                // no image id or no info providers
                if (mState == State.ERROR && bitmapResult.getDecoderError().size() > 0) {
                    Err err = (Err) bitmapResult.getDecoderError().get(0);
                    setViewStateToErrorDefaultDlg(err, this::tryReloadingCurrentImg);
                    return;
                }
            }
        }
        // This may be reached off the main thread, where only postInvalidate may be used.
        if (UIProperties.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    private void tryReloadingCurrentImg() {
        final Id imgId = mImgIdCurrent;
        // clear image id to enforces reloading
        mImgIdCurrent = null;
        setImageAsync(mLastImgDataSourcePool, imgId);
    }

    private static void defaultErrorHandlerAction(Context ctx, Err err, ISourceNameProvider prov, Runnable runnable) {
        Dlg.fixShowError(ctx, err, runnable, null, Optional.some(prov));
    }

    public static ErrorHandlerAction getDefaultErrorHandlingAction() {
        return mDefaultErrorHandlerAction;
    }

    public static void setDefaultErrorHandlerAction(ErrorHandlerAction a) {
        if (a == null) {
            // Null restores the built-in dialog handler.
            mDefaultErrorHandlerAction = ViewImage2::defaultErrorHandlerAction;
        } else {
            mDefaultErrorHandlerAction = a;
        }
    }

    private void setViewStateToErrorDefaultDlg(@NotNull final Err err, final Runnable reloadAction) {
        mInfoBtn.setClickable(true);
        mInfoBtn.setVisibility(View.VISIBLE);
        mInfoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mInfoBtn.setImageResource(R.drawable.ic_broken_image_white_36dp);
        // The handler is looked up when the button is clicked, so a global change applies to
        // buttons that are already shown; the source name provider is passed as null when none is
        // set.
        mInfoBtn.setOnClickListener(v -> mDefaultErrorHandlerAction.onClickedError(getContext(), err, mSourceNameProvider.asNullable(), reloadAction));
    }

    @Override
    public boolean isViewInStateError() {
        return mState == State.ERROR;
    }

    public void setViewStateToLoading() {
        setState(State.LOADING);
        // May be called off the main thread, hence the thread check before invalidating.
        if (UIProperties.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    public void setMaxSize(int maxWidth, int maxHeight) {
        // Nothing is relaid out here; the new bounds apply at the next measure.
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        super.setMinimumWidth(minWidth);
        // Kept in a separate field as well, because measuring reads the local copy.
        mMinWidth = minWidth;
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        super.setMinimumHeight(minHeight);
        mMinHeight = minHeight;
    }

    @Override
    public void setDraggingVisible(boolean visible) {
        // Redraws only on a change; while dragging is shown, onDraw skips the background and the
        // image.
        if (visible == mShowDragging) {
            return;
        }
        mShowDragging = visible;
        invalidate();
    }

    // ---------------------------------------------------------------------------------------------
    // Misc class property getter/setter
    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unused")
    public void setSelectionAnimationEnabled(boolean enabled) {
        mSelectionAnimationEnabled = enabled;
    }

    @Override
    public void destroy() {

        // Clears the image and every loading field but leaves the state and the image info
        // unchanged; detaching and finalize both call it.
        mLastImgDataSourcePool = null;
        mImgIdCurrent = null;
        mImgIdNew = null;
        deleteAsyncBitmap();
        this.mPendingJob = null;
        if (mTaskGetBitmapInfo != null) {
            mTaskGetBitmapInfo.interrupt();
        }
        mBitmapCurrent = null;

    }

    public boolean isEmpty() {
        // A pending id that onDraw has not yet taken up is not part of this check.
        return mImgIdCurrent == null && mBitmapCurrent == null && mAsyncBitmap == null;

    }

    // ---------------------------------------------------------------------------------------------
    // onStart/onStop lifecycle handling
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // Pauses the loader only when the parent has no layout pending and the view has a parent.
        if (getParent() == null) {
            return;
        }
        if (!getParent().isLayoutRequested()) {
            if (mAsyncBitmap != null) {
                mAsyncBitmap.onPause();
            }
        }

    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        // Coming back with a bitmap restores the OK state; without one the paused loader resumes.
        if (mBitmapCurrent != null) {
            setState(State.OK);
        } else if (mAsyncBitmap != null) {
            mAsyncBitmap.onResume();
        }

    }

    public void setHighPriority() {
        // Resumes the loader if one exists, and does nothing otherwise.
        if (mAsyncBitmap != null) {
            mAsyncBitmap.onResume();
        }
    }

    public void setGravity(Gravity g) {
        // Read when a load is queued and when the FIT_OUTSIDE rects are computed; nothing is
        // redrawn here.
        mGravity = g;
    }

    public void setScaleTypeFitInside() {
        mScaleType = ScaleType.FIT_INSIDE;
    }

    public void setScaleTypeFitInsideAndFill(int bgcolor) {
        // The fill color for the margins around the fitted bitmap, passed to the fitInsideFill
        // look and feel.
        mScaleType = ScaleType.FIT_INSIDE_AND_FILL;
        mColorFitInside = bgcolor;
    }

    public void setScaleTypeFitOutside() {
        mScaleType = ScaleType.FIT_OUTSIDE;
    }

    public void setScaleTypeNone() {
        mScaleType = ScaleType.NONE;
    }

    public void setBackgrondVisibleWithImage(boolean visible) {
        // Affects only the normal path; the error path always draws the background before the
        // error fill.
        mIsBgVisibleWithImage = visible;
    }

    @Override
    protected void finalize() throws Throwable {
        try {

            // A view collected while still counted as attached is logged together with its
            // creation trace, if one was recorded, and then destroyed.
            if (mAttachCount > 0) {
                Exception cause = null;
                StackTraceElement[] trace = mAllocations.get(System.identityHashCode(this));
                if (trace != null) {
                    cause = new Exception("Created at");
                    cause.setStackTrace(trace);
                }
                Log.e(getClass(), "HUUUIIII! Went to GC while still in the window!", cause);
                destroy();
            }
            // The entry is removed only if tracking is on at finalization time.
            if (mTrackAllocations) {
                synchronized (mAllocations) {
                    mAllocations.remove(System.identityHashCode(this));
                }
            }
        } finally {
            super.finalize();
        }

    }

    public static void setTrackAllocations(boolean b) {
        mTrackAllocations = b;
    }

    public void setSelectionCheckboxStyle(boolean checkboxStyle) {
        SelectionDecoration decoration = getDecoration(SelectionDecoration.class);
        if (decoration != null) {
            decoration.setCheckboxStyle(checkboxStyle);
        }
    }

    public void setDecorationsVisibility(int visible) {
        synchronized (mDecorationFrame) {
            mDecorationFrame.setVisibility(visible);
        }
    }

    public <T extends View> void addDecoration(T view) {
        // Tags the view with its class so getDecoration and removeDecoration can find it by type;
        // it is added to fill the frame.
        view.setTag(R.id.view_image2_decoration_tag, view.getClass());
        synchronized (mDecorationFrame) {
            mDecorationFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public <T extends View> T getDecoration(@NonNull Class<T> clazz) {
        synchronized (mDecorationFrame) {
            for (int i = 0; i < mDecorationFrame.getChildCount(); i++) {
                View child = mDecorationFrame.getChildAt(i);
                // Returns the first decoration whose tagged class is clazz or a subclass of it, or
                // null if none matches.
                if (clazz.isAssignableFrom((Class<?>) child.getTag(R.id.view_image2_decoration_tag))) {
                    return (T) child;
                }
            }
            return null;
        }
    }

    public <T extends View> void removeDecoration(View obj) {
        synchronized (mDecorationFrame) {
            mDecorationFrame.removeView(obj);
        }
    }

    /**
     * Matches the tagged class exactly, unlike getDecoration, and removes only the first match.
     */
    public <T extends View> void removeDecoration(Class<T> clazz) {
        synchronized (mDecorationFrame) {
            for (int i = 0; i < mDecorationFrame.getChildCount(); i++) {
                View child = mDecorationFrame.getChildAt(i);
                if (clazz == child.getTag(R.id.view_image2_decoration_tag)) {
                    mDecorationFrame.removeViewAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Called after a loaded bitmap has been stored, shown and started fading in, with the id it
     * was loaded for.
     */
    protected void onImageLoadingComplete(Id imgId) {
        /* empty default impl.*/
    }

    /**
     * Called on every switch to the error state through setViewStateToError, before the info
     * button is decided.
     */
    protected void onLoadError(BitmapLookAndFeel.AdvancedBitmapResult result, @Nullable Id imgId) {
        /* empty default impl.*/
    }

    /**
     * Called only for bitmaps delivered by the loader, not for bitmaps passed to setImage.
     */
    protected void onSetImage(ViewImage2 ref, Bitmap platformBitmap) {
        /* empty default impl*/
    }

    /**
     * The reload runnable loads the image that failed again.
     */
    public interface ErrorHandlerAction {
        void onClickedError(Context ctx, Err err, ISourceNameProvider provInt, Runnable reload);
    }

    /**
     * A checkbox icon in the top-right corner, inset by 5 dp: it is shown when selected, and in
     * checkbox style it also shows the unselected drawable when not selected.
     */
    public static class SelectionDecoration extends FrameLayout {
        /**
         * Defaults used by setDrawables for a null argument; changing them affects only later
         * calls.
         */
        public static int sDefaultDrawableSelected = R.drawable.ic_check_on;
        public static int sDefaultDrawableNotSelected = R.drawable.ic_check_off;
        protected Drawable mDrawableNotSelected;
        protected Drawable mDrawableSelected;
        protected boolean mCheckboxStyle = false;
        protected ImageView mImage;
        protected boolean mSelected = false;
        /**
         * Reused by getImageRect on every call.
         */
        Rect mImageRect = new Rect();

        public SelectionDecoration(@NonNull Context ctx) {
            super(ctx);
            mImage = new AppCompatImageView(ctx) {

                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                }
            };
            final int p = UIProperties.dipToPix(5f);
            setPadding(p, p, p, p);
            addView(mImage);
            // Sizes the icon before any selection is applied, so getImageRect reflects it after
            // layout.
            setImageSize(UIProperties.dipToPix(24f, 22f, 20f));
            // Null arguments load the default drawables.
            setDrawables(null, null);
            setSelected(mSelected);
        }

        public void setImageSize(int px) {
            // The icon is removed first because a view can only be added while it has no parent;
            // it is re-added with top-right gravity and the new square size.
            this.removeView(mImage);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px);
            lp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.TOP;
            this.addView(mImage, lp);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            mSelected = selected;
            if (selected) {
                mImage.setVisibility(View.VISIBLE);
                if (mCheckboxStyle) {
                    mImage.setImageDrawable(mDrawableSelected);
                } else {
                    mImage.setImageDrawable(mDrawableSelected);
                }
            } else {
                // Not selected: checkbox style shows the unselected drawable, otherwise the icon
                // becomes INVISIBLE, which keeps its layout space so getImageRect stays valid for
                // the selection scale.
                if (mCheckboxStyle) {
                    mImage.setVisibility(View.VISIBLE);
                    mImage.setImageDrawable(mDrawableNotSelected);
                } else {
                    mImage.setVisibility(View.INVISIBLE);
                }
            }
            invalidate();
        }

        public void setDrawables(Drawable selected, Drawable notSelected) {
            // Only stores the drawables; the icon shows them at the next setSelected.
            mDrawableNotSelected = notSelected;
            mDrawableSelected = selected;
            if (mDrawableSelected == null) {
                mDrawableSelected = getContext().getResources().getDrawable(sDefaultDrawableSelected);
            }
            if (mDrawableNotSelected == null) {
                mDrawableNotSelected = getContext().getResources().getDrawable(sDefaultDrawableNotSelected);
            }
        }

        public void setCheckboxStyle(boolean checkboxStyle) {
            mCheckboxStyle = checkboxStyle;
            // Reapplies the current selection so the new style shows at once.
            setSelected(mSelected);
        }

        public Rect getImageRect() {
            // Position in the decoration's coordinates, written into a shared rect that changes on
            // the next call.
            mImageRect.set(mImage.getLeft(), mImage.getTop(), mImage.getRight(), mImage.getBottom());
            return mImageRect;
        }
    }

    public enum Gravity {
        /**
         * BOTTOM makes the cropping scale types keep the bottom edge and crop from the top.
         */
        CENTER, BOTTOM
    }

    public enum State {
        EMPTY, LOADING, OK, ERROR
    }

    private enum ScaleType {
        NONE, FIT_INSIDE, FIT_INSIDE_AND_FILL, FIT_OUTSIDE
    }

    /**
     * An alpha animation whose alpha value onDraw reads as the image scale while deselecting.
     */
    private class AnimDeselect extends AnimationAlpha {

        private AnimDeselect(float startAlpha, float endAlpha) {
            super(startAlpha, endAlpha);
            mSelectionScale = endAlpha;
            UIProperties.SetDefaultSettingsAnimation(this);
        }

    }

    private class AnimSelect extends AnimationAlpha {
        AnimSelect() {
            // Runs from full size down to the selection scale computed when the animation is
            // created.
            super(1, getSelectionScale());
            mSelectionScale = getToAlpha();
            UIProperties.SetDefaultSettingsAnimation(this);
        }
    }

    private class MyAsyncBitmapCallbacks implements AsyncBitmap.BitmapResultLifecycleCallback {
        /**
         * The loader this callback belongs to; each callback first compares it with the current
         * loader and returns if they differ.
         */
        AsyncBitmap instance = null;

        void setInstance(AsyncBitmap b) {
            instance = b;
        }

        @Override
        public void onLoading(float v) {
            /* do nothing*/
        }

        @Override
        public void onLoadStart() {
            if (instance != mAsyncBitmap) {
                return;
            }
            // A new load clears the shown bitmap, so the next frame no longer draws the old image.
            mBitmapCurrent = null;
            invalidate();
        }

        @Override
        public void onDestroy() {
            if (instance != mAsyncBitmap) {
                return;
            }
            if (mAsyncBitmap != null) {
                mBitmapCurrent = null;
            }
        }

        @Override
        public void onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, Optional<?> imgId) {
            onLoadCompleteOptional(bitmapResult, imgId);
        }

        private void onLoadCompleteOptional(BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, Optional<?> opt_imgId) {
            if (instance != mAsyncBitmap) {
                return;
            }

            try {
                mBitmapCurrent = null;
                // Drops results when there is no current id or when the result's tag names a
                // different id; a result without a tag is accepted.
                if (mImgIdCurrent == null || (opt_imgId.isPresent() && !opt_imgId.get().equals(mImgIdCurrent))) {
                    return;
                }

                BitmapLookAndFeel.BitmapResultState state = bitmapResult.getState();
                // Failed, sloppy and cancelled results count as failures; the decoder errors are
                // printed one by one unless one of them was caused by an interrupt or was ignored.
                if (state == BitmapLookAndFeel.BitmapResultState.Failed
                        || state == BitmapLookAndFeel.BitmapResultState.SloppyDecErr
                        || state == BitmapLookAndFeel.BitmapResultState.Cancelled) {
                    for (DecErr decErr : bitmapResult.getDecoderError()) {

                        if (decErr.getCauseErr().isPresent()) {
                            Err e = (Err) decErr.getCauseErr().get();
                            if (e.getType() == AsyncErr.AsyncErrType.Interrupted
                                    || e.getType() == AsyncErr.AsyncErrType.Ignored) {
                                // interrupted loads are retried, so keep showing the loading state
                                setState(State.LOADING);
                                return;
                            }
                        }
                        decErr.print();
                    }

                    // A failure without any decoder error gets a generated IO error that names the
                    // id, so the error path always has an error to show.
                    if (bitmapResult.getDecoderError().size() < 1) {
                        String msg;
                        if (mImgIdCurrent != null) {
                            msg = "Internal error: Err is missing. Can't load photo: " + mImgIdCurrent;
                        } else {
                            msg = "Internal error: Err is missing. Can't load photo";
                        }
                        setViewStateToError(DSErr.channelIoErrOther(msg));
                    } else {
                        setViewStateToError(bitmapResult, mImgIdCurrent);
                    }
                    return;
                }

                // if we come here, the state is OK
                IBitmap img = bitmapResult.getBitmap().get();
                // A bitmap destroyed before it could be used leaves the view in the loading state.
                if (img.isDestroyed()) {
                    setState(State.LOADING);
                    return;
                }
                try {
                    // The bitmap is locked only while it is converted to a platform bitmap; the
                    // image info is dropped because the real size is now known.
                    img.lockBitmap();

                    mBitmapCurrent = AndroidBitmap.createAndroidBitmap(img).getPlatformBitmap();
                    mImgInfo = null;
                } finally {
                    img.unlockBitmap();
                }
                // Remembered so the fade-in can paint the previous state's color underneath.
                mLastState = mState;
                setState(State.OK);

                mInfoBtn.setVisibility(View.GONE);

                if (mBitmapCurrent != null) {
                    mSrc.set(0, 0, mBitmapCurrent.getWidth(), mBitmapCurrent.getHeight());
                }

                // A new layout is requested only if the bitmap is larger than assumed or more than
                // 2 px smaller: with an assumed 300 by 300, a 299 by 300 bitmap only recomputes
                // the rects, while a 301 px one requests a layout.
                if (mBitmapCurrent != null && (mBitmapCurrent.getWidth() != mBmpWidth || mBitmapCurrent.getHeight() != mBmpHeight)) {
                    int dw = mBmpWidth - mBitmapCurrent.getWidth();
                    int dh = mBmpHeight - mBitmapCurrent.getHeight();
                    if (dw < 0 || dw > 2 || dh < 0 || dh > 2) {
                        requestLayout();
                    }
                    mBmpWidth = mBitmapCurrent.getWidth();
                    mBmpHeight = mBitmapCurrent.getHeight();
                    computeDrawRects(mBmpWidth, mBmpHeight, getMeasuredWidth(), getMeasuredHeight());

                    onSetImage(ViewImage2.this, mBitmapCurrent);

                } else {
                    onSetImage(ViewImage2.this, mBitmapCurrent);
                    invalidate();
                }
                startAnimSetBitmap();

                onImageLoadingComplete(mImgIdCurrent);
            } catch (Throwable e) {
                setViewStateToError(DSErr.auto(e));
                LoggerFactory.getLogger(getClass()).warn("failed to process {}", e);
            }
        }
    }

    /**
     * A mutable width and height pair used by the measuring code.
     */
    private class Size {
        Size() {

        }

        Size(int w, int h) {
            this.w = w;
            this.h = h;
        }

        int w;
        int h;
    }

}
