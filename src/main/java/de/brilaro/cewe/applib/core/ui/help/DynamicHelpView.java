/*
 * Shows a dimmed full-screen overlay that fades in highlight shapes for each page definition
 * supplied by the info provider, places an info view beside the current highlight, and draws a
 * triangle joining the two. The constructor builds the child views and paints, then
 * setupAnimations creates one alpha animation per page definition. onLayout chooses the side for
 * the info view and records it in mInfoViewPosition, which the arrow drawing reads. onDraw starts
 * the staggered animations on the first draw after a sized, visible layout, composes the
 * background and highlights in an offscreen bitmap, and keeps invalidating until the last
 * animation ends. update must be called when the provider's pages change, so that the animations
 * are rebuilt and replayed.
 */
package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.CustomSwitchingAnimation;
import de.brilaro.cewe.applib.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the whole area and owns three kinds of children, added in this order: the optional info
 * view, the optional arrow view laid out over the full area, and the caller's extra views.
 */
@SuppressWarnings("ResourceType")
public class DynamicHelpView extends ViewGroup implements CustomSwitchingAnimation {

    /**
     * Enum for where the DynamicInfoView should be drawn relative to the location of the highlighted view.
     */
    enum InfoViewPosition {
        /**
         * NONE is set by update and replaced at the next onLayout; drawPointingArrow draws NONE
         * the same way as BOTTOM, because both fall into its final else branch.
         */
        NONE, LEFT, TOP, RIGHT, BOTTOM
    }


    /**
     * Kept index-aligned with getNextPageInfos(). The first animation also drives the background
     * fade, and the last one ends the redraw loop in onDraw.
     */
    private List<AlphaAnimation> mHighlightAnimations;

    /**
     * Null when the view is built with showInfoView false, so each use checks it first.
     */
    private DynamicHelpInfoView mInfoView;
    private DynamicHelp.DynamicHelpPageInfoProvider mInfoProvider;

    /**
     * Written by onLayout and read by drawPointingArrow, which places the triangle on the side
     * facing the info view.
     */
    private InfoViewPosition mInfoViewPosition = InfoViewPosition.NONE;
    private boolean mDrawArrow = true;

    private boolean mShowInfoView = true;

    private List<View> mExtraViews = new ArrayList<>();
    private View mArrowView;

    /**
     * Shared by the highlight drawing, the clearing pass, the final composite and the arrow;
     * resetHighlightPaint restores it to opaque white after each temporary xfermode or alpha
     * change.
     */
    private Paint mHightlightPaint;
    /**
     * An alpha of 200 out of 255 is the resting dim level; onDraw caps the fading alpha at this
     * value.
     */
    private Paint mBackgroundPaint;

    private boolean mLastAnimationFinished = false;
    private boolean mBackgroundAnimationFinished = false;
    private Transformation mHighlightTransformation;
    /**
     * mFirstDraw is cleared once the animations have start times. mFirstLayoutPassed stays false
     * until a layout has positive size while visible.
     */
    private boolean mFirstDraw = true;
    private boolean mFirstLayoutPassed = false;

    /**
     * Offscreen layer sized to the first non-empty canvas. The background and highlights are
     * combined here before one drawBitmap onto the real canvas.
     */
    private Bitmap drawingBitmap;
    private Canvas drawingCanvas;

    /**
     * setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default. mInfoProvider
     * is assigned before setupAnimations runs, because setupAnimations reads it. A null extraViews
     * list throws in the final loop.
     */
    public DynamicHelpView(final Context context, final DynamicHelp.DynamicHelpPageInfoProvider infoProvider, boolean drawArrow, boolean showInfoView, List<View> extraViews) {
        super(context);
        setWillNotDraw(false);

        mShowInfoView = showInfoView;
        mExtraViews = extraViews;

        if (mShowInfoView) {
            mInfoView = new DynamicHelpInfoView(context, infoProvider, this);
            mInfoView.setBackgroundResource(R.drawable.uis_editor_help_background);
        }
        mDrawArrow = drawArrow;
        if (mDrawArrow) {
            // The anonymous view only forwards onDraw to drawPointingArrow. Its canvas is offset
            // by the top padding through its layout in onLayout.
            mArrowView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    drawPointingArrow(canvas);
                }
            };
        }
        mInfoProvider = infoProvider;

        if (mShowInfoView) {
            addView(mInfoView);
        }
        if (mDrawArrow) {
            addView(mArrowView);
        }

        mHightlightPaint = new Paint();
        mHightlightPaint.setColor(Color.WHITE);
        mHightlightPaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
        mBackgroundPaint.setAlpha(200);

        mHighlightTransformation = new Transformation();

        setupAnimations();

        for (View v : mExtraViews) {
            addView(v);
        }
    }

    /**
     * Cancels any previous animations and builds fresh ones without start times; onDraw sets those
     * times once a layout has passed. With three page definitions, index 0 gets the background
     * listener, index 2 the last-animation listener, and index 1 none. With a single definition,
     * the last-animation listener sees finalI == 0 and sets both flags.
     */
    private void setupAnimations() {
        if (mHighlightAnimations != null) {
            for (AlphaAnimation a : mHighlightAnimations) {
                a.cancel();
            }
        }
        mHighlightAnimations = new ArrayList<>();
        mLastAnimationFinished = false;
        mFirstDraw = true;


        // animation times must be set relative to onDraw!!
        List<DynamicHelpPageDefinition> infos = mInfoProvider.getNextPageInfos();
        for (int i = 0; i < infos.size(); i++) {
            final int finalI = i;

            // The range 0 to 255 makes Transformation.getAlpha() return a value usable directly as
            // an int paint alpha, not the usual 0 to 1 fraction.
            AlphaAnimation anim = new AlphaAnimation(0, 255);
            anim.setDuration(UIProperties.GetAnimationDuration());
            anim.setInterpolator(new AccelerateInterpolator());
            mHighlightAnimations.add(anim);

            if (i == infos.size() - 1) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLastAnimationFinished = true;
                        if (finalI == 0) {
                            mBackgroundAnimationFinished = true;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else if (i == 0) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBackgroundAnimationFinished = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
    }

    /**
     * The animation starts when getTransformation is called with a time past this start time.
     * Before that it yields its starting alpha, so the highlight stays invisible.
     */
    private void startAnimation(int position, int startOffset) {
        mHighlightAnimations.get(position).setStartTime(AnimationUtils.currentAnimationTimeMillis() + startOffset);
    }

    /**
     * This listener setter and the two after it forward to the info view and do nothing when there
     * is none.
     */
    void setButtonNextListener(OnClickListener onClickListener) {
        if (mInfoView != null) {
            mInfoView.setButtonNextListener(onClickListener);
        }
    }

    void setButtonPreviousListener(OnClickListener onClickListener) {
        if (mInfoView != null) {
            mInfoView.setButtonPreviousListener(onClickListener);
        }
    }

    void setOnDismissListener(OnHelpDismissListener listener) {
        if (mInfoView != null) {
            mInfoView.setOnDismissListener(listener);
        }
    }

    /**
     * Setting mFirstDraw makes the next onDraw restart the staggered animations.
     * mFirstLayoutPassed stays true, so no new layout is needed for that restart.
     */
    void update() {
        setupAnimations();
        mInfoViewPosition = InfoViewPosition.NONE;
        if (mInfoView != null) {
            mInfoView.update();
        }

        if (mDrawArrow) {
            mArrowView.invalidate();
        }

        invalidate();
    }

    /**
     * A touch outside the info view's hit rect calls close on it and is consumed without reaching
     * any child. Otherwise the event is dispatched normally. The non-short-circuit | still calls
     * super, and a visible overlay consumes the event even when no child does.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean result = getVisibility() == View.VISIBLE;
        if (mInfoView != null) {
            Rect hitRect = new Rect();
            mInfoView.getHitRect(hitRect);
            if (!hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                mInfoView.close();

                return true;
            }
        }

        return super.dispatchTouchEvent(ev) | result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas.getHeight() <= 0 || canvas.getWidth() <= 0) {
            // nothing to draw on a canvas without size
            return;
        }
        // Index i starts (i + 1) * 300 ms from now; with three definitions the highlights begin at
        // 300, 600 and 900 ms. Waiting for mFirstLayoutPassed keeps the animations from running
        // before the view has a sized, visible layout.
        if (mFirstDraw && mFirstLayoutPassed) {
            List<DynamicHelpPageDefinition> infos = mInfoProvider.getNextPageInfos();
            for (int i = 0; i < infos.size(); i++) {
                startAnimation(i, (i + 1) * 300);
            }
            mFirstDraw = false;
        }

        // The first pass allocates the layer. Later passes wipe it with a CLEAR rectangle instead,
        // then reset the paint so that mode does not leak into the highlights.
        if (drawingBitmap == null) {
            drawingBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            drawingCanvas = new Canvas(drawingBitmap);
        } else {
            mHightlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            drawingCanvas.drawRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), mHightlightPaint);
            resetHighlightPaint();
        }
        // Until the first animation ends, the dim level follows its alpha capped at 200. With the
        // accelerate interpolator at half the duration, the fraction is 0.5² = 0.25, so alpha =
        // 63. Afterwards the paint keeps the last value it was given.
        if (!mBackgroundAnimationFinished && mHighlightAnimations.size() > 0) {
            mHighlightAnimations.get(0).getTransformation(AnimationUtils.currentAnimationTimeMillis(), mHighlightTransformation);
            mBackgroundPaint.setAlpha(Math.min(200, (int) mHighlightTransformation.getAlpha()));
        }

        drawingCanvas.drawRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), mBackgroundPaint);


        // Requires getNextPageInfos() to return as many entries as when setupAnimations ran; a
        // longer list would index past mHighlightAnimations.
        List<DynamicHelpPageDefinition> infos = mInfoProvider.getNextPageInfos();
        for (int i = 0; i < infos.size(); i++) {
            drawHighlight(infos.get(i), mHighlightAnimations.get(i));
        }

        // At this point the highlight paint is freshly reset, so the layer is copied at full
        // opacity.
        canvas.drawBitmap(drawingBitmap, 0, 0, mHightlightPaint);

        // Schedules another frame each time, which drives the animations until the last one
        // reports its end.
        if (!mLastAnimationFinished) {
            invalidate();
        }
    }


    /**
     * Draws the highlight of the given page definition with the current alpha of its animation.
     */
    private void drawHighlight(DynamicHelpPageDefinition infoBetweenImageAndCover, AlphaAnimation animation) {
        drawingCanvas.save();

        drawingCanvas.translate(0, getPaddingTop());

        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mHighlightTransformation);
        mHightlightPaint.setAlpha((int) mHighlightTransformation.getAlpha());

        infoBetweenImageAndCover.drawHighlight(drawingCanvas, mHightlightPaint);
        resetHighlightPaint();

        drawingCanvas.restore();
    }

    /**
     * Builds a triangle whose base lies along the info view edge facing the highlight and extends
     * 1 dp past the highlight's top and bottom, or left and right. Its apex is at the midpoint of
     * the highlight edge facing the info view, offset by the padding toward the info view. Info
     * view y values subtract the top padding because this canvas origin is shifted by that amount.
     * For example, with LEFT, padding 8, info right 470 and a highlight from y 100 to 200 with
     * left 500, the apex is at (492, 150).
     */
    private void drawPointingArrow(Canvas canvas) {
        // this method draws a triangle between the InfoView and the highlighted view

        int padding = UIProperties.GetPadding();

        if (mInfoView == null) {
            return;
        }
        Path path = new Path();

        if (mInfoViewPosition == InfoViewPosition.LEFT) {
            path.moveTo(mInfoView.getRight() - padding, mInfoProvider.getPageInfo().getHighlightBoundaries().top - UIProperties.dipToPix(1));
            path.lineTo(mInfoProvider.getPageInfo().getHighlightBoundaries().left - padding, (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2.0f);
            path.lineTo(mInfoView.getRight() - padding, mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + UIProperties.dipToPix(1));
        } else if (mInfoViewPosition == InfoViewPosition.RIGHT) {
            path.moveTo(mInfoView.getLeft() + padding, mInfoProvider.getPageInfo().getHighlightBoundaries().top - UIProperties.dipToPix(1));
            path.lineTo(mInfoProvider.getPageInfo().getHighlightBoundaries().right + padding, (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2.0f);
            path.lineTo(mInfoView.getLeft() + padding, mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + UIProperties.dipToPix(1));
        } else if (mInfoViewPosition == InfoViewPosition.TOP) {
            path.moveTo(mInfoProvider.getPageInfo().getHighlightBoundaries().left - UIProperties.dipToPix(1), mInfoView.getBottom() - getPaddingTop() - padding);
            path.lineTo((mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2.0f, mInfoProvider.getPageInfo().getHighlightBoundaries().top - padding);
            path.lineTo(mInfoProvider.getPageInfo().getHighlightBoundaries().right + UIProperties.dipToPix(1), mInfoView.getBottom() - getPaddingTop() - padding);
        } else {
            path.moveTo(mInfoProvider.getPageInfo().getHighlightBoundaries().left - UIProperties.dipToPix(1), mInfoView.getTop() - getPaddingTop() + padding);
            path.lineTo((mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2.0f, mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + padding);
            path.lineTo(mInfoProvider.getPageInfo().getHighlightBoundaries().right + UIProperties.dipToPix(1), mInfoView.getTop() - getPaddingTop() + padding);
        }
        canvas.drawPath(path, mHightlightPaint);
    }


    /**
     * Paint.reset() clears any xfermode and alpha, so color and anti-aliasing must be set again.
     */
    private void resetHighlightPaint() {
        mHightlightPaint.reset();
        mHightlightPaint.setColor(Color.WHITE);
        mHightlightPaint.setAntiAlias(true);
    }

    /**
     * Sides are tried in the order right, left, top, then bottom as the fallback. Beside the
     * highlight, the info view is centred vertically when half its height fits both above and
     * below. Failing that, if it fits above, its bottom is aligned to the highlight bottom plus
     * padding. Otherwise it is shifted by moveUntilItFits. For example, with r = 1080, highlight
     * right = 700 and info width 300, 380 > 300 selects RIGHT, and the view starts 3 × padding
     * right of 700.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // this method lays out the infoView and the arrow view
        int minInfoMargin = UIProperties.GetPadding() * 3;


        if (mInfoView != null) {
            boolean rightFits = r - mInfoProvider.getPageInfo().getHighlightBoundaries().right > mInfoView.getMeasuredWidth();
            boolean leftFits = mInfoProvider.getPageInfo().getHighlightBoundaries().left - l > mInfoView.getMeasuredWidth();
            boolean topFits = mInfoProvider.getPageInfo().getHighlightBoundaries().top - (float) t + (float) getPaddingTop() > mInfoView.getMeasuredHeight();
            boolean topHalfFits = mInfoProvider.getPageInfo().getHighlightBoundaries().top - (float) t + (float) getPaddingTop() > mInfoView.getMeasuredHeight() / 2;
            boolean bottomHalfFits = b - (float) getPaddingTop() - mInfoProvider.getPageInfo().getHighlightBoundaries().bottom > mInfoView.getMeasuredHeight() / 2;

            int left, right, top, bottom;

            if (rightFits) {
                if (topHalfFits && bottomHalfFits) {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + minInfoMargin;
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + minInfoMargin + mInfoView.getMeasuredWidth();
                    // The cast applies to the sum before the integer division: with top 101.6 and
                    // bottom 200, (int) 301.6 = 301 and 301 / 2 = 150.
                    top = ((int) (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2) - mInfoView.getMeasuredHeight() / 2;
                    bottom = ((int) (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2) + mInfoView.getMeasuredHeight() / 2;
                } else if (topFits) {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + minInfoMargin;
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + minInfoMargin + mInfoView.getMeasuredWidth();
                    bottom = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + UIProperties.GetPadding();
                    top = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().bottom - mInfoView.getMeasuredHeight() + UIProperties.GetPadding();
                } else {
                    // move the view until it fits
                    top = moveUntilItFits(t + getPaddingTop(), b - getPaddingTop());

                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + minInfoMargin;
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + minInfoMargin + mInfoView.getMeasuredWidth();
                    bottom = top + mInfoView.getMeasuredHeight();
                }
                mInfoViewPosition = InfoViewPosition.RIGHT;
            } else if (leftFits) {
                if (topHalfFits && bottomHalfFits) {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - minInfoMargin - mInfoView.getMeasuredWidth();
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - minInfoMargin;
                    top = ((int) (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2) - mInfoView.getMeasuredHeight() / 2;
                    bottom = ((int) (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2) + mInfoView.getMeasuredHeight() / 2;
                } else if (topFits) {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - minInfoMargin - mInfoView.getMeasuredWidth();
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - minInfoMargin;
                    bottom = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + UIProperties.GetPadding();
                    top = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().bottom - mInfoView.getMeasuredHeight() + UIProperties.GetPadding();
                } else {
                    // move the view until it fits
                    top = moveUntilItFits(t + getPaddingTop(), b - getPaddingTop());

                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - minInfoMargin - mInfoView.getMeasuredWidth();
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - minInfoMargin;
                    bottom = top + mInfoView.getMeasuredHeight();
                }
                mInfoViewPosition = InfoViewPosition.LEFT;
            } else if (topFits) {
                // Placed above the highlight with a gap of 3 × padding, centred horizontally on
                // it.
                top = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().top - minInfoMargin - mInfoView.getMeasuredHeight();
                bottom = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().top - minInfoMargin;
                left = ((int) (mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2) - mInfoView.getMeasuredWidth() / 2;
                right = ((int) (mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2) + mInfoView.getMeasuredWidth() / 2;
                mInfoViewPosition = InfoViewPosition.TOP;
            } else {
                top = moveUntilItFits(t + getPaddingTop(), b - getPaddingTop());
                bottom = top + mInfoView.getMeasuredHeight();

                left = ((int) (mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2) - mInfoView.getMeasuredWidth() / 2;
                right = ((int) (mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2) + mInfoView.getMeasuredWidth() / 2;
                mInfoViewPosition = InfoViewPosition.BOTTOM;
            }
            // All positions above are computed without the top padding, which is added here for
            // both edges.
            mInfoView.layout(left, top + getPaddingTop(), right, bottom + getPaddingTop());
        }

        if (mDrawArrow) {
            mArrowView.layout(l, t + getPaddingTop(), r, b + getPaddingTop());
        }

        for (View v : mExtraViews) {
            // Extra views get the full width and height starting at y 0, without the padding
            // offset used for the other children.
            v.layout(l, 0, r, b);
        }
        // Requires a positive size and visibility so that onDraw does not start the animations for
        // a hidden or empty layout.
        if(r > 0 && b > 0 && getVisibility() == View.VISIBLE) {
            mFirstLayoutPassed = true;
        }
        invalidate();
    }

    /**
     * Starts at the highlight top and moves one pixel per step. It moves up while result + height
     * is not strictly above the bottom limit, then down while the top limit is not strictly below
     * result. For example, with limits 50 and 1000, height 160 and highlight top 900, it stops at
     * 839 because 1000 > 999. The loop is capped at 5000 steps, which ends it when no position
     * satisfies both limits.
     */
    private int moveUntilItFits(int top, int bottom) {
        int result = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().top;
        if (mInfoView != null) {
            boolean topFinishedOnBoundary = false;
            boolean bottomFinishedOnBoundary = false;
            int loopCounter = 0;

            while (!topFinishedOnBoundary || !bottomFinishedOnBoundary) {
                topFinishedOnBoundary = top < result;
                bottomFinishedOnBoundary = bottom > result + mInfoView.getMeasuredHeight();
                if (!bottomFinishedOnBoundary) {
                    result--;
                } else if (!topFinishedOnBoundary) {
                    result++;
                }
                loopCounter++;
                if (loopCounter > 5000) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Dropping the layer makes the next onDraw allocate one sized to the new canvas.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawingBitmap = null;
        drawingCanvas = null;
    }

    @Override
    protected void onMeasure(int width, int height) {
        // the DynamicInfoView cannot be too large

        int maxHeight = UIProperties.dipToPix(160);
        int maxWidth = UIProperties.dipToPix(230);

        // The info view is given the 230 by 160 dp size hints in UNSPECIFIED mode. The overlay
        // takes the incoming specs as its own size, and the extra views receive those same specs
        // unchanged.
        if (mInfoView != null) {
            mInfoView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
        }
        super.setMeasuredDimension(width, height);

        for (View v : mExtraViews) {
            v.measure(width, height);
        }
    }

    /**
     * Both transitions return null, so no custom appear or disappear animation is supplied.
     */
    @Override
    public Animation getAppearAnimation(Context context, boolean introduction) {
        return null;
    }

    @Override
    public Animation getDisappearAnimation(Context context, boolean finish) {
        return null;
    }
}
