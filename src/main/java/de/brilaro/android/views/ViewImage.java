/*
 * A custom View that shows one image, which can come from a bitmap, a drawable, a resource or a
 * future that delivers the bitmap later. A mode field picks what onDraw paints: a loading
 * placeholder while a future is pending, an error placeholder after a failure, or the current
 * bitmap or drawable. onMeasure derives the view size from the stored bitmap size, the min/max
 * limits, the padding and the scale type, and fills the source and destination rectangles that
 * onDraw later uses. That is why setters that change the size call requestLayout. The view also
 * supplies drawing and sizing for drag and drop.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;
import android.view.View;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.Arrays;

@Deprecated
public class ViewImage extends View implements DnDAbleView, IViewImageLazy {
    private static final boolean DEBUG = false;
    protected static final int MODE_BITMAP_LOADING = 0;
    protected static final int MODE_BITMAP_OK = 1;
    protected static final int MODE_BITMAP_ERROR = 2;
    /**
     * Starts in loading mode, so a fresh view shows the loading placeholder until a bitmap or
     * drawable is set, or setToError is called.
     */
    private int mMode = MODE_BITMAP_LOADING;
    private final Bitmap mBitmapLoading;
    private final Bitmap mBitmapError;
    /**
     * Source rectangle inside the current bitmap and destination rectangle inside the view.
     * onMeasure fills both, and the completion callback resets the source.
     */
    protected Rect mSrc = new Rect();
    protected Rect mDst = new Rect();
    /**
     * Placeholder rectangle pairs. onMeasure computes them with fit-inside scaling, centred in the
     * content area.
     */
    protected Rect mSrcLoading = new Rect();
    protected Rect mDstLoading = new Rect();
    protected Rect mSrcError = new Rect();
    protected Rect mDstError = new Rect();
    protected Paint mPaintLoading;
    private final Paint mPaint;


    private Bitmap mBitmapCurrent;
    private Drawable mDrawableCurrent;
    /**
     * Starts as the empty wildcard state set. addDrawableState and removeDrawableState replace it
     * with new arrays.
     */
    private int[] mDrawableStateSet = StateSet.WILD_CARD;
    private ListenableFuture<IBitmap> mBitmapFuture;
    /**
     * Size limits default to unbounded maximums and zero minimums, so they have no effect until
     * set.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;
    private int mMinWidth = 0;
    private int mMinHeight = 0;

    /**
     * While true, onDraw skips the image content in OK mode. The placeholders are still drawn in
     * the other modes.
     */
    private boolean mShowDragging;

    private ScaleType mScaleType = ScaleType.FIT_INSIDE;

    /**
     * Bitmap size that onMeasure works from. It is 10x10 from the shorter constructors, can be
     * preset with setBitmapSize before a bitmap exists, and is replaced by the real size once a
     * bitmap arrives.
     */
    private int mBmpWidth;
    private int mBmpHeight;

    /**
     * One shared callback, attached to each future passed to setBitmap(ListenableFuture).
     */
    private FutureCallback<IBitmap> mCallback = new PostFutureCallback<IBitmap>() {
        @Override
        protected void onFailed(Throwable t) {
            t.printStackTrace();
            // Error mode makes onDraw paint the error placeholder. Only a redraw is needed,
            // because onMeasure already placed that placeholder.
            mMode = MODE_BITMAP_ERROR;
            invalidate();
        }

        @Override
        protected void onCancelled(IBitmap v) {

        }

        @Override
        protected void onCompleted(IBitmap v) {
            // Drops any drawable so that onDraw paints only the delivered bitmap.
            mBitmapCurrent = AndroidBitmap.createAndroidBitmap(v).getDelegate();
            mDrawableCurrent = null;
            mMode = MODE_BITMAP_OK;
            if (mBitmapCurrent != null) {
                // Uses the whole bitmap as the source. The next onMeasure overwrites this
                // according to the scale type.
                mSrc.set(0, 0, mBitmapCurrent.getWidth(), mBitmapCurrent.getHeight());
            }

            // evtl. hängt die Breite nun von der Bildgröße ab
            if (mBitmapCurrent != null && (mBitmapCurrent.getWidth() != mBmpWidth || mBitmapCurrent.getHeight() != mBmpHeight)) {
                mBmpWidth = mBitmapCurrent.getWidth();
                mBmpHeight = mBitmapCurrent.getHeight();
                onSetBitmap(ViewImage.this, mBitmapCurrent);
                requestLayout();
                invalidate();
            } else {
                onSetBitmap(ViewImage.this, mBitmapCurrent);
                requestLayout();
                invalidate();
            }
        }
    };

    public ViewImage(Context context, int bmpWidth, int bmpHeight, Bitmap loadingBitmap, Bitmap bitmapError) {
        super(context);
        // Makes sure onDraw runs even without a background, because all content is painted there.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        mBmpWidth = bmpWidth;
        mBmpHeight = bmpHeight;
        mBitmapLoading = loadingBitmap;
        mBitmapError = bitmapError;
        mPaintLoading = new Paint();
        // Alpha 0xAA (170 of 255) draws the placeholders partly transparent.
        mPaintLoading.setAlpha(0xAA);
        // Bitmap filtering smooths the image when the destination rectangle scales it.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public ViewImage(Context context) {
        // Uses a 10x10 starting size and no placeholders. A null placeholder simply leaves that
        // mode blank.
        this(context, 10, 10, null, null);
    }

    public ViewImage(Context context, Bitmap loadingBitmap, Bitmap bitmapError) {
        this(context, 10, 10, loadingBitmap, bitmapError);
    }


    /**
     * Paints only what the current mode selects, using rectangles that onMeasure computed. In OK
     * mode the bitmap is drawn first, then the drawable, then the subclass hook. Each is drawn
     * while holding its own object's lock, the same lock that drawDnD takes.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mMode == MODE_BITMAP_LOADING) {
            if (mBitmapLoading != null) {
                canvas.drawBitmap(mBitmapLoading, mSrcLoading, mDstLoading, mPaintLoading);
            }
        } else if (mMode == MODE_BITMAP_ERROR) {
            if (mBitmapError != null) {
                canvas.drawBitmap(mBitmapError, mSrcError, mDstError, mPaintLoading);
            }
        } else if (!mShowDragging) {
            super.onDraw(canvas);

            if (mBitmapCurrent != null) {
                synchronized (mBitmapCurrent) {
                     canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, mPaint);
                }

            }
            if (mDrawableCurrent != null) {
                synchronized (mDrawableCurrent) {
                    mDrawableCurrent.draw(canvas);
                }
            }
            postDrawBitmap(canvas);
        }
    }

    /**
     * hook method to allow subclasses to modify the drawn bitmap further
     */
    protected void postDrawBitmap(Canvas canvas) {
        // default implementation is empty
    }

    /**
     * Mirrors the pressed state into the drawable state array so a state-list drawable can show
     * its pressed look.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            addDrawableState(android.R.attr.state_pressed);
        } else {
            removeDrawableState(android.R.attr.state_pressed);
        }

        invalidate();
    }

    /**
     * Mirrors the enabled state into the drawable state array, like setPressed does.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            addDrawableState(android.R.attr.state_enabled);
        } else {
            removeDrawableState(android.R.attr.state_enabled);
        }

        invalidate();
    }

    /**
     * Appends to a copy that is one element longer. Duplicates are not checked: adding a state
     * twice stores it twice, and each removeDrawableState call takes out one copy.
     */
    private void addDrawableState(int state) {
        int[] tmp = new int[mDrawableStateSet.length + 1];
        System.arraycopy(mDrawableStateSet, 0, tmp, 0, mDrawableStateSet.length);
        tmp[tmp.length - 1] = state;
        mDrawableStateSet = tmp;
        if (mDrawableCurrent != null) {
            mDrawableCurrent.setState(mDrawableStateSet);
        }
    }

    /**
     * Finds the first match, moves the last entry into its slot, then truncates, so order is not
     * kept. Example: removing A from [A,B,C] gives [C,B]. An absent state changes nothing.
     */
    private void removeDrawableState(int state) {
        int pos = -1;
        for (int i = 0; i < mDrawableStateSet.length && pos < 0; i++) {
            if (mDrawableStateSet[i] == state) {
                pos = i;
            }
        }
        if (pos >= 0) {
            mDrawableStateSet[pos] = mDrawableStateSet[mDrawableStateSet.length - 1];
            mDrawableStateSet = Arrays.copyOf(mDrawableStateSet, mDrawableStateSet.length - 1);
            if (mDrawableCurrent != null) {
                mDrawableCurrent.setState(mDrawableStateSet);
            }
        }
    }

    public void setDrawable(int resid) {
        Drawable tmp = ContextCompat.getDrawable(getContext(), resid);
        setDrawable(tmp);
    }

    /**
     * Cancels any pending future without interrupting it and switches to OK mode. The drawable's
     * bounds come from onMeasure, hence the requestLayout. The enabled state is added so a
     * state-list drawable renders as enabled. A null argument clears the drawable but leaves any
     * bitmap in place.
     */
    public void setDrawable(Drawable drawable) {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mBitmapFuture = null;
        mMode = MODE_BITMAP_OK;
        if (drawable != null) {

            mBitmapCurrent = null;

            mDrawableCurrent = drawable;
            if (isEnabled()) {
                addDrawableState(android.R.attr.state_enabled);
            }
        } else {
            mDrawableCurrent = null;
        }
        requestLayout();
    }

    /**
     * Cancels any pending load and shows the bitmap at once. If the size matches the stored size,
     * the existing rectangles are still valid and a redraw is enough. Otherwise the new size is
     * stored and layout is requested. A null argument clears the bitmap but keeps any drawable.
     */
    public void setBitmap(IBitmap bitmap) {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mBitmapFuture = null;
        this.mMode = MODE_BITMAP_OK;
        if (bitmap != null) {
            this.mDrawableCurrent = null;
            mBitmapCurrent = AndroidBitmap.createAndroidBitmap(bitmap).getDelegate();
            Log.d(this.getClass(), "### setBitmap, w: " + mBitmapCurrent.getWidth() + " h: " + mBitmapCurrent.getHeight());
        } else {
            mBitmapCurrent = null;
        }
        if (mBitmapCurrent != null) {
            if (mBmpWidth == mBitmapCurrent.getWidth() && mBmpHeight == mBitmapCurrent.getHeight()) {
                invalidate();
            } else {
                mBmpWidth = mBitmapCurrent.getWidth();
                mBmpHeight = mBitmapCurrent.getHeight();
                requestLayout();
            }
        }
    }

    /**
     * Synchronized with getBitmapAndNullIt. Replaces any pending future, shows the loading
     * placeholder and lets the shared callback finish the job. The future must not be null.
     * invalidate is only allowed on the UI thread, so other threads use postInvalidate.
     */
    @Override
    public synchronized void setBitmap(ListenableFuture<IBitmap> future) {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mMode = MODE_BITMAP_LOADING;
        mBitmapFuture = future;
        mBitmapFuture.addCallback(mCallback);
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Decodes the resource at its full size.
     */
    public void setBitmap(int resid) {
        setBitmap(AndroidBitmap.wrap(BitmapFactory.decodeResource(getResources(), resid)));
    }

    /**
     * Converts the DIP limit to pixels, then scales the bitmap down, keeping its aspect ratio, if
     * it is taller. Example: a 300x400 bitmap with a 200 px limit gets scale 0.5 and becomes
     * 150x200, and the unscaled bitmap is recycled. The limit is also set as the view's maximum
     * height.
     */
    public void setBitmapMaxHeightDIP(int resid, int maxHeightDIP) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), resid);
        maxHeightDIP = UIProperties.dipToPix(maxHeightDIP);
        if (b.getHeight() > maxHeightDIP) {
            float scale = (float) maxHeightDIP / b.getHeight();
            Bitmap sb = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * scale), (int) (b.getHeight() * scale), true);
            b.recycle();
            b = sb;
        }
        setBitmap(AndroidBitmap.wrap(b));
        setMaxHeight(maxHeightDIP);
    }

    /**
     * Same as setBitmapMaxHeightDIP, but the limit is already in pixels.
     */
    public void setBitmapMaxHeightPx(int resid, int maxHeightPx) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), resid);
        if (b.getHeight() > maxHeightPx) {
            float scale = (float) maxHeightPx / b.getHeight();
            Bitmap sb = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * scale), (int) (b.getHeight() * scale), true);
            b.recycle();
            b = sb;
        }
        setBitmap(AndroidBitmap.wrap(b));
        setMaxHeight(maxHeightPx);
    }

    /**
     * Cancels any pending load, removes the current bitmap from the view and returns it. Loading
     * mode makes onDraw show the placeholder afterwards.
     */
    @Override
    public synchronized IBitmap getBitmapAndNullIt() {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }

        Bitmap bmp = mBitmapCurrent;

        mBitmapCurrent = null;
        mMode = MODE_BITMAP_LOADING;

        return AndroidBitmap.wrap(bmp);
    }


    /**
     * Works in three steps: find the content area from the measure specs and limits, scale the
     * bitmap into it, then size the view around the scaled bitmap and centre the destination
     * rectangles.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int bmpWidth = mBmpWidth;
        int bmpHeight = mBmpHeight;

        int parentWidthSize;
        int parentHeightSize;

        // beide constraints undefiniert: Bitmapgröße plus Padding nutzen
        if (widthMeasureMode == MeasureSpec.UNSPECIFIED && heightMeasureMode == MeasureSpec.UNSPECIFIED) {
            // With no constraints at all, uses the bitmap size plus padding, clamped between min
            // and max. Example: a 10x10 bitmap with padding 4 on each side gives 18x18.
            parentWidthSize = Math.max(mMinWidth, Math.min(getPaddingLeft() + bmpWidth + getPaddingRight(), mMaxWidth));
            parentHeightSize = Math.max(mMinHeight, Math.min(getPaddingTop() + bmpHeight + getPaddingBottom(), mMaxHeight));
        } else {
            // An exact spec is still clamped to the min/max limits.
            if (widthMeasureMode == MeasureSpec.EXACTLY) {
                parentWidthSize = Math.max(mMinWidth, Math.min(widthSize, mMaxWidth));
            } else if (widthMeasureMode == MeasureSpec.UNSPECIFIED) {
                // Math.min with MAX_VALUE yields mMaxWidth, so the area stays unbounded unless a
                // maximum was set.
                parentWidthSize = Math.max(mMinWidth, Math.min(Integer.MAX_VALUE, mMaxWidth));
            } else { // AT_MOST
                // Both terms are capped by widthSize, so the result never exceeds the parent's
                // limit. Example: min 50, max 300, limit 200 gives 200.
                parentWidthSize = Math.max(Math.min(widthSize, mMinWidth), Math.min(widthSize, mMaxWidth));
            }

            if (heightMeasureMode == MeasureSpec.EXACTLY) {
                parentHeightSize = Math.max(mMinHeight, Math.min(heightSize, mMaxHeight));
            } else if (heightMeasureMode == MeasureSpec.UNSPECIFIED) {
                parentHeightSize = Math.max(mMinHeight, Math.min(Integer.MAX_VALUE, mMaxHeight));
            } else {
                parentHeightSize = Math.max(Math.min(heightSize, mMinHeight), Math.min(heightSize, mMaxHeight));
            }
        }

        // Removes the padding, leaving the content area the image is scaled into.
        parentWidthSize -= getPaddingLeft() + getPaddingRight();
        parentHeightSize -= getPaddingTop() + getPaddingBottom();

        // bild skalieren
        int finalWidth = parentWidthSize, finalHeight = parentHeightSize; // ziel größe die zum Skalieren des Bitmaps genutzt wird

        switch (mScaleType) {
            case FIT_OUTSIDE:
                float scaleOutside;
                // FIT_OUTSIDE crops the bitmap symmetrically and fills the whole content area. The
                // offset is half the bitmap minus half the area converted to bitmap pixels.
                // Example: if the scale is 1, a 200 px wide bitmap and a 100 px area give offset
                // 50 and a source of 50..150.
                scaleOutside = UtilMath.fitOutside(bmpWidth, bmpHeight, parentWidthSize, parentHeightSize);
                int oxbitmapOffset = (int) (bmpWidth / 2 - (parentWidthSize / 2) / scaleOutside);
                int oybitmapOffset = (int) (bmpHeight / 2 - (parentHeightSize / 2) / scaleOutside);

                mSrc.set(oxbitmapOffset, oybitmapOffset, bmpWidth - oxbitmapOffset, bmpHeight - oybitmapOffset);
                break;
            default:
            // FIT_INSIDE, which is also the default, uses the whole bitmap and shrinks the target
            // to the bitmap size times the scale.
            case FIT_INSIDE:
                float scaleInside;
                scaleInside = UtilMath.fitInside(bmpWidth, bmpHeight, parentWidthSize, parentHeightSize);
                mSrc.set(0, 0, bmpWidth, bmpHeight);

                finalWidth = (int) (bmpWidth * scaleInside);
                finalHeight = (int) (bmpHeight * scaleInside);
                break;
        }

        // then, at final size, compute view size out of bitmap
        // evtl. hängt die Breite direkt von der Bildgröße ab
        if (widthMeasureMode != MeasureSpec.EXACTLY) {
            // Axes that are not exact take the scaled image size plus padding, clamped to min and
            // max, so the view hugs the image.
            widthSize = Math.max(mMinWidth, Math.min(getPaddingLeft() + finalWidth + getPaddingRight(), mMaxWidth));
        }
        if (heightMeasureMode != MeasureSpec.EXACTLY) {
            heightSize = Math.max(mMinHeight, Math.min(getPaddingTop() + finalHeight + getPaddingBottom(), mMaxHeight));
        }

        // and compute the centered offset
        int finalXOffset = getPaddingLeft() + (widthSize - getPaddingLeft() - getPaddingRight()) / 2 - finalWidth / 2;
        int finalYOffset = getPaddingTop() + (heightSize - getPaddingTop() - getPaddingBottom()) / 2 - finalHeight / 2;

        // The offsets centre the image in the content area. Example: width 120, padding 10, image
        // 60 wide gives 10 + 50 - 30 = 30, so the destination spans 30..90.
        mDst.set(finalXOffset, finalYOffset, finalWidth+finalXOffset, finalHeight+finalYOffset);
        if (mDrawableCurrent != null) {
            // A drawable is drawn wherever its bounds are, so it follows the same centred
            // rectangle.
            mDrawableCurrent.setBounds(mDst);
        }
        setMeasuredDimension(widthSize, heightSize);

        // bild skalieren
        if (mBitmapLoading != null) {
            // The placeholders are always fitted inside the final content area and centred,
            // whatever the scale type is.
            int realWidth = mBitmapLoading.getWidth();
            int realHeight = mBitmapLoading.getHeight();
            float scaleInside = UtilMath.fitInside(realWidth, realHeight, widthSize - getPaddingLeft() - getPaddingRight(), heightSize - getPaddingTop() - getPaddingBottom());
            mSrcLoading.set(0, 0, realWidth, realHeight);
            finalWidth = (int) (realWidth * scaleInside);
            finalHeight = (int) (realHeight * scaleInside);
            finalXOffset = getPaddingLeft() + (widthSize - getPaddingLeft() - getPaddingRight()) / 2 - finalWidth / 2;
            finalYOffset = getPaddingTop() + (heightSize - getPaddingTop() - getPaddingBottom()) / 2 - finalHeight / 2;

            mDstLoading.set(finalXOffset, finalYOffset, finalWidth + finalXOffset, finalHeight + finalYOffset);
        }
        if (mBitmapError != null) {
            int realWidth = mBitmapError.getWidth();
            int realHeight = mBitmapError.getHeight();
            float scaleInside = UtilMath.fitInside(realWidth, realHeight, widthSize - getPaddingLeft() - getPaddingRight(), heightSize - getPaddingTop() - getPaddingBottom());
            mSrcError.set(0, 0, realWidth, realHeight);
            finalWidth = (int) (realWidth * scaleInside);
            finalHeight = (int) (realHeight * scaleInside);
            finalXOffset = getPaddingLeft() + (widthSize - getPaddingLeft() - getPaddingRight()) / 2 - finalWidth / 2;
            finalYOffset = getPaddingTop() + (heightSize - getPaddingTop() - getPaddingBottom()) / 2 - finalHeight / 2;

            mDstError.set(finalXOffset, finalYOffset, finalWidth + finalXOffset, finalHeight + finalYOffset);
        }
    }

    /**
     * Draws the background and bitmap with the same rectangles onDraw uses, skipping a recycled
     * bitmap. A drawable is not drawn here.
     */
    @Override
    public void drawDnD(Canvas canvas) {
        if (getBackground() != null) {
            getBackground().draw(canvas);
        }

        if (mBitmapCurrent != null) {
            synchronized (mBitmapCurrent) {
                if (!mBitmapCurrent.isRecycled()) {
                    canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, mPaint);

                }
            }
        }
    }

    /**
     * Prefers the background's bounds, then the bitmap's unscaled pixel width, and falls back to
     * 0.
     */
    @Override
    public int getDnDWidth() {
        if (getBackground() != null) {
            return getBackground().getBounds().width();
        } else if (mBitmapCurrent != null) {
            return mBitmapCurrent.getWidth();
        } else {
            return 0;
        }
    }

    /**
     * Same order as getDnDWidth, but for height.
     */
    @Override
    public int getDnDHeight() {
        if (getBackground() != null) {
            return getBackground().getBounds().height();
        } else if (mBitmapCurrent != null) {
            return mBitmapCurrent.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Returns early so an unchanged selection causes no redraw.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected == isSelected()) {
            return;
        }
        super.setSelected(selected);
        invalidate();
    }

    /**
     * Only a present bitmap outside error mode can be dragged, so drawables and placeholders
     * cannot be.
     */
    @Override
    public boolean isDragable() {
        return (mBitmapCurrent != null && mMode != MODE_BITMAP_ERROR);
    }

    protected final Bitmap getBitmapLoading() {
        return mBitmapLoading;
    }

    protected final Bitmap getBitmapError() {
        return mBitmapError;
    }

    protected final boolean showDragging() {
        return mShowDragging;
    }

    protected final Bitmap getCurrentBitmap() {
        return mBitmapCurrent;
    }


    /**
     * Cancels any pending load before the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopLoading();
        super.onDetachedFromWindow();
    }

    /**
     * Cancels without interrupting and forgets the future. The mode is left unchanged.
     */
    @Override
    public void stopLoading() {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
            mBitmapFuture = null;
        }
    }

    /**
     * Subclass hook, called from the completion callback after the bitmap fields are updated and
     * before layout is requested.
     */
    protected void onSetBitmap(ViewImage view, Bitmap bitmap) {
    }


    /**
     * Shows the error placeholder, using the same thread check as setBitmap(ListenableFuture) for
     * the redraw.
     */
    public void setToError() {
        mMode = MODE_BITMAP_ERROR;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    /**
     * No layout is requested here, so new limits take effect at the next measure.
     */
    public void setMaxSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    /**
     * Also keeps a copy, because onMeasure clamps against mMinWidth.
     */
    @Override
    public void setMinimumWidth(int minWidth) {
        super.setMinimumWidth(minWidth);
        mMinWidth = minWidth;
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        // Also keeps a copy, because onMeasure clamps against mMinHeight.
        super.setMinimumHeight(minHeight);
        mMinHeight = minHeight;
    }

    /**
     * Redraws only when the value actually changes.
     */
    @Override
    public void setDraggingVisible(boolean visible) {
        if (visible == mShowDragging) {
            return;
        }
        mShowDragging = visible;
        invalidate();
    }

    @Override
    public boolean hasFinishedLoading() {
        // True in both OK and error mode.
        return mMode != MODE_BITMAP_LOADING;
    }

    /**
     * Presets the size onMeasure works from, for example before a future delivers the bitmap. It
     * does not request layout.
     */
    @Override
    public void setBitmapSize(int width, int height) {
        mBmpWidth = width;
        mBmpHeight = height;
    }

    /**
     * Also true while a future is still pending.
     */
    public boolean hasBitmapOrFuture() {
        return mBitmapCurrent != null || mBitmapFuture != null;
    }


    public void setScaleType(ScaleType scaleType){
        this.mScaleType = scaleType;
    }

    /**
     * FIT_INSIDE shows the whole bitmap, and FIT_OUTSIDE crops it to fill the area.
     */
    public enum ScaleType {
        FIT_INSIDE, FIT_OUTSIDE
    }


    /**
     * Returns the view itself for callers that only hold the interface.
     */
    @Override
    public View getView() {
        return this;
    }
}
