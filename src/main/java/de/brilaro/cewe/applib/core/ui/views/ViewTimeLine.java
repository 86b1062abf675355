/*
 * Draws a horizontal progress bar with evenly spaced dots, optional text labels above them, and an
 * animated fill that slides to a chosen dot. The edge margin and dot spacing are computed in
 * onDraw on the first draw, and again whenever onMeasure raises mChangeSettings. Each frame draws
 * the background track, then the progress fill over it, then the labels if they fit.
 * setProgressSmoothly only records a target and sets a flag. onDraw turns that into a restart of
 * mAnimation, whose interpolated alpha is read as the filled fraction of the width. setDots must
 * be called before the first draw.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.cewe.applib.core.R;

/**
 * Sample:
 * <ViewTimeLine
 * android:id="@+id/timeline"
 * android:layout_width="fill_parent"
 * android:layout_alignParentBottom="true"
 * android:layout_height="75dip" />
 */
public class ViewTimeLine extends View {
    /**
     * Pixel distance from the left edge to the first dot's centre, and from the last dot's centre
     * to the right edge; it is half of one width slot.
     */
    int mEdgeSpace;
    /**
     * Pixel distance between the centres of neighbouring dots.
     */
    int mSpaceDots;
    /**
     * String resource ids, one per dot, used as the labels above the dots.
     */
    private int[] mDots;
    /**
     * Cleared by the first onDraw once the layout is computed; onMeasure uses it to tell a later
     * re-measure from the initial one.
     */
    boolean mFirstTime = true;
    /**
     * Raised by onMeasure after the first draw. While it is set, onDraw recomputes the layout on
     * every frame, and it is cleared only when cutDotProgress rebuilds its cached dot bitmap.
     */
    boolean mChangeSettings = false;
    private Transformation mAnimTransf = new Transformation();
    private Paint mPaint = new Paint();
    private Paint mFilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Label size in pixels; it is applied to mPaint in onMeasure, not in the constructor.
     */
    private float mTextSize;
    private int mPadding;

    // Left edge
    private Bitmap mBmLeft = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_left);
    /**
     * Every bar part has a plain track bitmap and a progress twin: drawBackground uses the plain
     * ones and drawProgress overlays the twins at the same positions. These initializers run after
     * super(ctx), so getResources() is already usable.
     */
    private Bitmap mBmLeftProgress = BitmapFactory.decodeResource(getResources(),
            R.drawable.global_timeline_left_progress);
    // Center
    private Bitmap mBmMiddle = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_middle);
    private Bitmap mBmMiddleProgress = BitmapFactory.decodeResource(getResources(),
            R.drawable.global_timeline_middle_progress);
    // Dots
    private Bitmap mBmDot = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_dot);
    private Bitmap mBmDotProgress = BitmapFactory.decodeResource(getResources(),
            R.drawable.global_timeline_dot_progress);
    // Right edge
    private Bitmap mBmRight = BitmapFactory.decodeResource(getResources(), R.drawable.global_timeline_right);
    private Bitmap mBmRightProgress = BitmapFactory.decodeResource(getResources(),
            R.drawable.global_timeline_right_progress);
    /**
     * Whether labels are drawn; it also selects the vertical layout used by drawBackground and
     * drawProgress.
     */
    private boolean mWriteDots;
    /**
     * Progress dot pre-scaled to the current scale, kept so cutDotProgress does not rescale it on
     * every frame.
     */
    private Bitmap mTmpCutDot;

    // Which dot is "selected"?
    int mProgressIndex;
    // Set a new progress smoothly. This variable triggers the calculation of the percentage transfer
    boolean mProgressSmoothlyChange;
    // Current progress position
    private float mProgress;
    /**
     * Serves only as a float tween: its alpha value is read as the fill fraction and is not
     * applied to any view here.
     */
    private AnimationAlpha mAnimation = new AnimationAlpha(0, 0);
    private boolean isLandscapeMode;

    public ViewTimeLine(Context ctx) {
        super(ctx);
        // The fill moves quickly at first and slows as it approaches the target dot.
        mAnimation.setDuration(UIProperties.GetAnimationDuration());
        mAnimation.setInterpolator(new DecelerateInterpolator());

        mPaint.setColor(Color.BLACK);
        // Label size steps by screen class: 10 dip on phones, 12 on tablets, 14 otherwise.
        mTextSize = UIProperties.dipToPix(UIProperties.IsScreenSmarphone() ? 10 : UIProperties.IsScreenTablet() ? 12
                : 14);
        mPaint.setAntiAlias(true);
        mPadding = UIProperties.dipToPix(0);
    }

    /**
     * Labels are dropped only when at least two of them are wider than the dot spacing; a single
     * label that is too wide is tolerated and may overlap its neighbours.
     */
    private boolean shallWriteDots(int width) {
        // Calc. for all values the size and check if more than one is too large
        boolean bAlreadyTooLarge = false;
        for (int i : mDots) {
            String str = getResources().getString(i);
            float fontLength = mPaint.measureText(str);
            if (fontLength > mSpaceDots) {
                if (bAlreadyTooLarge)
                    return false;
                bAlreadyTooLarge = true;
            }
        }
        return true;
    }

    public void setDots(int[] dots) {
        mDots = dots;
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * Takes a 1-based dot index. The animation starts on the next onDraw, so several calls before
     * a draw keep only the last index.
     */
    public void setProgressSmoothly(int mProgressPostion) {
        this.mProgressIndex = mProgressPostion;
        mProgressSmoothlyChange = true;
        invalidate();
    }

    public int getProgressIndex() {
        return mProgressIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mFirstTime || mChangeSettings) {
            mFirstTime = false;
            // Splits the width into length+1 slots, which needs at least two dots. Example: width
            // 600 with 5 dots gives a slot of 100, an edge of 50 and a spacing of 500/4 = 125, so
            // the dots sit at 50, 175, 300, 425 and 550.
            int dotWidth = getWidth() / (mDots.length + 1);
            mEdgeSpace = dotWidth / 2;
            mSpaceDots = (getWidth() - dotWidth) / (mDots.length - 1);
            // Calculate if all dots fit in -> simpler solution for the user
            mWriteDots = shallWriteDots(getWidth());
        }

        if (mProgressSmoothlyChange) {
            // Converts the 1-based index to the dot's x position and then to a fraction. Example:
            // index 3 gives 50 + 125*2 = 300, and 300/600 = 0.5.
            int progress = mEdgeSpace + mSpaceDots * (mProgressIndex - 1);
            float myProgress = progress / (float) getWidth();
            // Samples the running tween first, so the new one starts from where the fill currently
            // is instead of jumping back.
            mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimTransf);
            mAnimation.set(mAnimTransf.getAlpha(), myProgress);
            mAnimation.start();
            mProgressSmoothlyChange = false;
            invalidate();
        }

        // While the tween runs, each frame reads the current fraction and schedules another draw,
        // which keeps the animation going until it ends.
        if (!mAnimation.hasEnded()) {
            mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimTransf);
            mProgress = mAnimTransf.getAlpha();
            invalidate();
        }
        drawBackground(canvas);
        drawProgress(canvas);
        if (mWriteDots) {
            drawTitleDot(canvas);
        }
    }

    private void drawTitleDot(Canvas canvas) {
        // The text baseline sits half way down the top third, plus a third of the text size.
        // Example: height 75 and text size 14 give 12 + 4 = 16.
        int spaceAbove = (int) ((getHeight() / 3) / 2 + mPaint.getTextSize() / 3);
        // Draw each dot's title centered on the dot position
        int pos = 0;
        for (int i : mDots) {
            String str = getResources().getString(i);
            // Centres each label horizontally on its dot position, edge + spacing * index.
            canvas.drawText(str, mEdgeSpace + mSpaceDots * pos - mPaint.measureText(str) / 2, spaceAbove, mPaint);
            pos++;
        }
    }

    /**
     * Scales a bitmap dimension and rounds it to the nearest pixel, e.g. 40 at 1.15 gives 46.
     */
    private static int multipleWithScale(int x, float scale) {
        return Math.round(x * scale);
    }

    private void drawBackground(Canvas canvas) {
        int spaceAbove;
        float scale;
        // Without labels the bar is centred with a tenth of the height above and below it; with
        // labels it is pushed down by a third. Example: height 75 and a dot 40 high give scale
        // 75/(14+40) ≈ 1.39 without labels and 75/(25+40) ≈ 1.15 with them.
        if (!mWriteDots) {
            spaceAbove = getHeight() / 10;
            // Calc scale which include the spaceAbove
            scale = (float) (getHeight() - mPadding) / (spaceAbove * 2 + mBmDot.getHeight());
        } else {
            spaceAbove = getHeight() / 3;
            scale = (float) (getHeight() - mPadding) / (spaceAbove + mBmDot.getHeight());
        }
        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        int leftWidth = multipleWithScale(mBmLeft.getWidth(), scale);
        Tileable.stretchHorStretchVer(mBmLeft, canvas, 0, spaceAbove, 0 + leftWidth,
                spaceAbove + multipleWithScale(mBmLeft.getHeight(), scale), mFilterPaint);

        // The track starts at the left edge of the first dot, which is its centre minus half the
        // scaled dot width.
        int toX = mEdgeSpace - multipleWithScale(mBmDot.getWidth() / 2, scale);
        Tileable.stretchHorStretchVer(mBmMiddle, canvas, leftWidth, spaceAbove, toX, spaceAbove
                + multipleWithScale(mBmMiddle.getHeight(), scale), mFilterPaint);

        for (int i = 0; i < mDots.length; i++) {
            Tileable.stretchHorStretchVer(mBmDot, canvas, toX, spaceAbove, toX
                    + multipleWithScale(mBmDot.getWidth(), scale),
                    spaceAbove + multipleWithScale(mBmDot.getHeight(), scale), mFilterPaint);

            int fromX = toX + multipleWithScale(mBmDot.getWidth(), scale);
            boolean isNotLastDot = i < mDots.length - 1;
            // After each dot, the segment runs to the left edge of the next dot. After the last
            // dot it runs to one edge margin past that dot's right edge, minus a dot width, where
            // the right cap starts.
            toX = isNotLastDot ? fromX + mSpaceDots - multipleWithScale(mBmDot.getWidth(), scale) : fromX + mEdgeSpace
                    - multipleWithScale(mBmDot.getWidth(), scale);

            Tileable.stretchHorStretchVer(mBmMiddle, canvas, fromX, spaceAbove, toX,
                    spaceAbove + multipleWithScale(mBmMiddle.getHeight(), scale), mFilterPaint);
        }
        int rightWidth = multipleWithScale(mBmRight.getWidth(), scale);
        Tileable.stretchHorStretchVer(mBmRight, canvas, toX, spaceAbove, toX + rightWidth, spaceAbove
                + +multipleWithScale(mBmRight.getHeight(), scale), mFilterPaint);
        canvas.restore();
    }

    private void drawProgress(Canvas canvas) {
        int spaceAbove;
        float scale;
        if (!mWriteDots) {
            spaceAbove = getHeight() / 10;
            scale = (float) (getHeight() - mPadding) / (spaceAbove * 2 + mBmDot.getHeight());
        } else {
            spaceAbove = getHeight() / 3;
            scale = (float) (getHeight() - mPadding) / (spaceAbove + mBmDot.getHeight());
        }
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        int leftWidth = multipleWithScale(mBmLeft.getWidth(), scale);
        // Filled width in pixels, e.g. a fraction of 0.5 on a width of 600 gives 300.
        float tWidth = getWidth() * mProgress;
        // Nothing is drawn until the fill is wider than the unscaled left-cap bitmap.
        if (tWidth > mBmLeftProgress.getWidth()) {
            Tileable.stretchHorStretchVer(mBmLeftProgress, canvas, 0, spaceAbove, 0 + leftWidth, spaceAbove
                    + multipleWithScale(mBmLeftProgress.getHeight(), scale), mFilterPaint);
            int toX = mEdgeSpace - multipleWithScale(mBmDot.getWidth() / 2, scale);
            // If the fill has not yet reached the first dot, only a partial middle piece up to
            // tWidth is drawn.
            if (tWidth > toX) {
                Tileable.stretchHorStretchVer(mBmMiddleProgress, canvas, leftWidth, spaceAbove, toX, spaceAbove
                        + multipleWithScale(mBmMiddle.getHeight(), scale), mFilterPaint);
                for (int i = 0; i < mDots.length; i++) {
                    // A dot is drawn whole only once the fill passes its right edge; otherwise it
                    // is clipped and drawing stops there.
                    if (tWidth > toX + multipleWithScale(mBmDotProgress.getWidth(), scale)) {
                        Tileable.stretchHorStretchVer(mBmDotProgress, canvas, toX, spaceAbove, toX
                                + multipleWithScale(mBmDotProgress.getWidth(), scale),
                                spaceAbove + multipleWithScale(mBmDotProgress.getHeight(), scale), mFilterPaint);

                        int fromX = toX + multipleWithScale(mBmDotProgress.getWidth(), scale);
                        boolean isNotLastDot = i < mDots.length - 1;
                        toX = isNotLastDot ? fromX + mSpaceDots - multipleWithScale(mBmDotProgress.getWidth(), scale)
                                : fromX + mEdgeSpace - multipleWithScale(mBmDotProgress.getWidth(), scale);
                        if (tWidth > toX) {
                            Tileable.stretchHorStretchVer(mBmMiddleProgress, canvas, fromX, spaceAbove, toX, spaceAbove
                                    + multipleWithScale(mBmMiddleProgress.getHeight(), scale), mFilterPaint);
                        } else {
                            Tileable.stretchHorStretchVer(mBmMiddleProgress, canvas, fromX, spaceAbove, (int) tWidth,
                                    spaceAbove + multipleWithScale(mBmMiddleProgress.getHeight(), scale), mFilterPaint);
                            // Each early return restores the canvas first, so save and restore
                            // stay paired.
                            canvas.restore();
                            return;
                        }
                    } else {
                        // subDotWidth is positive here because reaching this dot required tWidth >
                        // toX.
                        cutDotProgress(canvas, toX, spaceAbove, (int) (tWidth - toX), mBmDotProgress, scale);
                        canvas.restore();
                        return;
                    }
                }
                // Rest Strecke nehmen ...
                int rightWidth = multipleWithScale(mBmRight.getWidth(), scale);
                // Entweder letzter Rechteck oder Feld mit endfarbe
                if (tWidth > toX) {
                    // The right cap is shown only once the fill passes the end of the last
                    // segment.
                    Tileable.stretchHorStretchVer(mBmRightProgress, canvas, toX, spaceAbove, toX + rightWidth,
                            spaceAbove + multipleWithScale(mBmRightProgress.getHeight(), scale), mFilterPaint);
                }
            } else {
                Tileable.stretchHorStretchVer(mBmMiddleProgress, canvas, leftWidth, spaceAbove, (int) tWidth,
                        spaceAbove + multipleWithScale(mBmMiddle.getHeight(), scale), mFilterPaint);
            }
        }
        canvas.restore();
    }

    private void cutDotProgress(Canvas canvas, int toX, int spaceAbove, int subDotWidth, Bitmap bm, float scale) {
        // Used a temporary bitmap to improve the speed. We ask if the temporary bitmap is set and if it not changed
        if (mTmpCutDot == null || mChangeSettings) {
            mChangeSettings = false;
            mTmpCutDot = Bitmap.createScaledBitmap(bm, multipleWithScale(bm.getWidth(), scale),
                    multipleWithScale(bm.getHeight(), scale), true);
        }
        // Copies the leftmost subDotWidth pixels of the cached dot at 1:1, so the dot appears to
        // fill from left to right.
        canvas.drawBitmap(mTmpCutDot, new Rect(0, 0, subDotWidth, mTmpCutDot.getHeight()), new Rect(toX, spaceAbove,
                toX + subDotWidth, spaceAbove + mTmpCutDot.getHeight()), mFilterPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // we want to recalculate all necessary value and re-draw everything if the normal size changes
        int mNewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mNewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // We are called by the system (not the first time)?
        boolean bCalledBySystem = !mFirstTime;
        // Only re-measures after the first draw force a new layout; the first draw computes it
        // anyway.
        mChangeSettings = bCalledBySystem;
        mPaint.setTextSize(mTextSize);
        // Uses the sizes from the specs directly, whatever the measure mode.
        setMeasuredDimension(mNewWidth, mNewHeight);
    }

}
