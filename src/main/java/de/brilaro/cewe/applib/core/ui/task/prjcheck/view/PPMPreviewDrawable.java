/*
 * Draws a page preview bitmap scaled into its bounds, with a translucent rectangle over it whose
 * alpha is animated to mark the page. A caller runs renderBaseLowRes and then renderBaseHighRes.
 * Each render asks PPMRenderer for a bitmap and swaps it in, then on the main thread invalidates
 * the drawable and recycles the bitmap it replaced. Until the first render, draw paints nothing
 * and both intrinsic sizes are -1.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.project.check.issues.base.Issue;

import java.util.List;

/**
 * The preview of a page of the check screen: first drawn quickly at low resolution, then in full.
 * While marked, the page is tinted in the colour of its worst finding (red for an error, amber
 * for warnings) to show that it has findings.
 */
public class PPMPreviewDrawable extends Drawable {
    private static final int COLOR_ERROR = 0xFFE53935;
    private static final int COLOR_WARNING = 0xFFFFA000;
    /**
     * Alpha of the tint when fully marked: 0x60 is 96 of 255, so the page colour stays clearly
     * visible under it.
     */
    private static final int MARK_ALPHA = 0x60;

    private final PPMRenderer mRenderer;
    private final PageModel mPage;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mMarkPaint = new Paint();
    /**
     * These are volatile because render writes them on the thread that calls it, while draw and
     * the size getters read them on the UI thread.
     */
    private volatile Bitmap mBitmap;
    private volatile int mWidth;
    private volatile int mHeight;
    private ValueAnimator mAnimator;

    public PPMPreviewDrawable(Resources resources, PPMRenderer renderer, PageModel page, List<Issue> issues, int maxWidth, int maxHeight) {
        mRenderer = renderer;
        mPage = page;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        // setColor also takes the paint's alpha from the colour's top byte (0xFF here), so the
        // alpha has to be reset to 0 after it; every page starts unmarked.
        mMarkPaint.setColor(page.isCritical() ? COLOR_ERROR : COLOR_WARNING);
        mMarkPaint.setAlpha(0);
    }

    public void renderBaseLowRes() throws InterruptedException {
        render(false);
    }

    public void renderBaseHighRes() throws InterruptedException {
        render(true);
    }

    /**
     * The new page replaces the old one (whose bitmap is recycled); its size fits the page into
     * the maximum size.
     */
    private void render(boolean highRes) throws InterruptedException {
        Bitmap bitmap = mRenderer.renderGroup(mPage.getGroupId(), mMaxWidth, mMaxHeight, highRes);
        // This factor brings the bitmap back to the maximum size while keeping its aspect ratio.
        // Example: a maximum of 300x200 and a low-res bitmap of 100x60 give min(3.0, 3.33) = 3, so
        // the intrinsic size is 300x180. A high-res bitmap already fits and scales by about 1.
        float scale = Math.min(mMaxWidth / (float) bitmap.getWidth(), mMaxHeight / (float) bitmap.getHeight());
        Bitmap old = mBitmap;
        mWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        mHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        mBitmap = bitmap;
        main.run(() -> {
            invalidateSelf();
            // The old bitmap is recycled only inside the main-thread task that also invalidates;
            // draw skips a bitmap that is already recycled.
            if (old != null && old != bitmap) {
                old.recycle();
            }
        });
    }

    public void animateMark(int durationMs) {
        animateMarkTo(MARK_ALPHA, durationMs);
    }

    public void animateUnmark(int durationMs) {
        animateMarkTo(0, durationMs);
    }

    private void animateMarkTo(int alpha, int durationMs) {
        // Cancelling the running animation stops two animators from writing the alpha at once. The
        // new one starts from the current alpha, so reversing midway continues smoothly instead of
        // jumping.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mMarkPaint.getAlpha(), alpha);
        mAnimator.setDuration(durationMs);
        mAnimator.addUpdateListener(animation -> {
            mMarkPaint.setAlpha((Integer) animation.getAnimatedValue());
            invalidateSelf();
        });
        mAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // A local copy makes the null check, the recycled check and the drawing all use the same
        // bitmap, even if render swaps mBitmap in the meantime.
        Bitmap bitmap = mBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Rect bounds = getBounds();
        canvas.drawBitmap(bitmap, null, bounds, mBitmapPaint);
        if (mMarkPaint.getAlpha() > 0) {
            canvas.drawRect(bounds, mMarkPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap == null ? -1 : mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap == null ? -1 : mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the bitmap paint takes the drawable's alpha and colour filter; the mark keeps its
        // own animated alpha.
        mBitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBitmapPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
