package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import de.brilaro.android.core.ui.views.destroyable.ViewGroupDestroyable;

import java.util.HashSet;

/**
 * Frame holding a single content view.
 * Use {@link #switchView(View) switchView} to replace the current content, optionally animated.
 */
@SuppressWarnings("ALL")
public class LayoutFrame extends ViewGroupDestroyable {

    //minimum measures
    private int mMinimumWidth = 0;
    private int mMinimumHeight = 0;
    //maximum measures
    private float mMaximumWidth = Float.MAX_VALUE;
    private float mMaximumHeight = Float.MAX_VALUE;

    private int mGravity;
    /**
     * Holds views detached by a detaching switch. A view leaves this set only when it is switched
     * back to and reattached.
     */
    private HashSet<View> mDetachedViews;

    /**
     * The view that will be added at the end of the switch view animation process.
     * If not switched the currently shown view.
     */
    private View mViewCurrentNext;

    public LayoutFrame(Context context) {
        super(context);
        mDetachedViews = new HashSet<View>();
    }

    public LayoutFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetachedViews = new HashSet<View>();
    }

    public LayoutFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDetachedViews = new HashSet<View>();
    }

    /**
     * Sets the gravity used to position the child view.
     * Default is top left positioning.
     *
     * @param pGravity gravity for the child view.
     */
    public void setGravity(int pGravity) {
        mGravity = pGravity;
    }

    @Override
    protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
        if (getChildCount() < 1)
            return;

        // Only CENTER_HORIZONTAL/RIGHT and CENTER_VERTICAL/BOTTOM are handled. Any other gravity
        // falls back to the padding offset.
        int gravityHorizontal = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int gravityVertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        View view = getChildAt(0);

        int left = getPaddingLeft();
        switch (gravityHorizontal) {
            case Gravity.CENTER_HORIZONTAL:
                // Centering ignores padding. With a width of 300 and a child of 100, left is 150 -
                // 50 = 100.
                left = width/2 - view.getMeasuredWidth()/2;
                break;
            case Gravity.RIGHT:
                // The child sits flush with the right edge, so right padding is not applied here.
                // The same holds for BOTTOM.
                left = width - view.getMeasuredWidth();
                break;
        }
        int top = getPaddingTop();
        switch (gravityVertical) {
            case Gravity.CENTER_VERTICAL:
                top = height/2 - view.getMeasuredHeight()/2;
                break;
            case Gravity.BOTTOM:
                top = height - view.getMeasuredHeight();
                break;
        }

        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());

    }

    /**
     * @return The current content view or null if not existing.
     */
    public View getContentView() {
        if (getChildCount() < 1)
            return null;
        return getChildAt(0);
    }

    @Override
    public void setMinimumWidth(int pMinimumWidth) {
        // Cached because onMeasure reads it. The super call keeps the View's own minimum in step.
        mMinimumWidth = pMinimumWidth;
        super.setMinimumWidth(pMinimumWidth);
    }

    @Override
    public void setMinimumHeight(int pMinimumHeight) {
        mMinimumHeight = pMinimumHeight;
        super.setMinimumHeight(pMinimumHeight);
    }

    /**
     * Use this method to set maximum width.
     * If set smaller than 1 it will be used as a fraction of the available width.
     *
     * @param pMaximumWidth limit width set by value or fraction.
     */
    public void setMaximumWidth(float pMaximumWidth) {
        // Values below 1 act as a fraction; 0.5 with 400 available gives 200. Float.MAX_VALUE
        // means no limit.
        mMaximumWidth = pMaximumWidth;
    }

    /**
     * Use this method to set maximum height.
     * If set smaller than 1 it will be used as a fraction of the available height.
     *
     * @param pMaximumHeight limit height set by value or fraction.
     */
    public void setMaximumHeight(float pMaximumHeight) {
        mMaximumHeight = pMaximumHeight;
    }

    @Override
    protected void onMeasure(int pSpecWidth, int pSpecHeight) {
        int widthMode = MeasureSpec.getMode(pSpecWidth);
        int heightMode = MeasureSpec.getMode(pSpecHeight);
        int widthMax = MeasureSpec.getSize(pSpecWidth);
        int heightMax = MeasureSpec.getSize(pSpecHeight);

        int width = widthMax;
        int height = heightMax;
        // With no child, the size is the minimum, capped by an AT_MOST bound. An EXACTLY spec
        // keeps its given size.
        if (getChildCount() < 1) {
            if (widthMode != MeasureSpec.EXACTLY) {
                if (widthMode == MeasureSpec.AT_MOST)
                    width = Math.min(width, mMinimumWidth);
                else
                    width = mMinimumWidth;
            }
            if (heightMode != MeasureSpec.EXACTLY) {
                if (heightMode == MeasureSpec.AT_MOST)
                    height = Math.min(height, mMinimumHeight);
                else
                    height = mMinimumHeight;
            }
            setMeasuredDimension(width, height);
            return;
        }
        View view = getChildAt(0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {//Match parent
                // Match parent fills the space inside the padding exactly; the maximum is not
                // applied.
                pSpecWidth = MeasureSpec.makeMeasureSpec(widthMax - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            } else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) { //Wrap content
                // With 400 available, 10+10 padding and a maximum of 0.5, the bound is 400*0.5 -
                // 20 = 180. With a maximum of 300 it is min(400, 300) - 20 = 280.
                int maxWidth = widthMax;
                // No usable space, e.g. an UNSPECIFIED spec of size 0. In that case the maximum
                // itself becomes the bound when one was set, otherwise the child is unconstrained.
                if (maxWidth - getPaddingLeft() - getPaddingRight() < 1) {

                    if (mMaximumWidth < Float.MAX_VALUE)
                        pSpecWidth = MeasureSpec.makeMeasureSpec((int) mMaximumWidth, MeasureSpec.AT_MOST);
                    else
                        pSpecWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                } else
                    pSpecWidth = MeasureSpec.makeMeasureSpec((int) (mMaximumWidth < 1 ? maxWidth * mMaximumWidth : Math.min(maxWidth, mMaximumWidth)) - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
            } else { //fix size
                // For a fixed size, a fractional maximum scales the child's own width, not the
                // available width. A width of 200 with 0.5 gives 100, minus padding, as an EXACTLY
                // spec.
                int maxWidth = (int) (mMaximumWidth < 1 ? params.width * mMaximumWidth : Math.min(params.width, mMaximumWidth));
                pSpecWidth = MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            }
            // Height follows the same rules as width.
            if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) { //Match parent
                pSpecHeight = MeasureSpec.makeMeasureSpec(heightMax - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
            } else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) { //Wrap content
                int maxHeight = heightMax;
                if (maxHeight - getPaddingTop() - getPaddingBottom() < 1) {
                    if (mMaximumHeight < Float.MAX_VALUE)
                        pSpecHeight = MeasureSpec.makeMeasureSpec((int) mMaximumHeight, MeasureSpec.AT_MOST);
                    else
                        pSpecHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                } else
                    pSpecHeight = MeasureSpec.makeMeasureSpec((int) (mMaximumHeight < 1 ? maxHeight * mMaximumHeight : Math.min(maxHeight, mMaximumHeight)) - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
            } else { //fix size
                int maxHeight = (int) (mMaximumHeight < 1 ? params.height * mMaximumHeight : Math.min(params.height, mMaximumHeight));
                pSpecHeight = MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
            }

            view.measure(pSpecWidth, pSpecHeight);

        } else {
            // Without layout params the child gets the frame's own specs, with padding not
            // subtracted.
            view.measure(pSpecWidth, pSpecHeight);
        }
        // The frame wraps the child plus padding, never below the minimum, and caps the result by
        // an AT_MOST bound. A child of 120 with 10+10 padding, a minimum of 100 and AT_MOST 130
        // gives min(130, max(140, 100)) = 130.
        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST)
                width = Math.min(width, Math.max(view.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mMinimumWidth));
            else
                width = Math.max(view.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mMinimumWidth);
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(height, Math.max(view.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), mMinimumHeight));
            else
                height = Math.max(view.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), mMinimumHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void addView(View pChild) {
        // A second child is not stacked. It replaces the content through an animated switch with
        // WRAP_CONTENT params, and the old view is removed.
        if (getChildCount() > 0) {
            switchView(pChild);
            return;
        }
        // Recorded so a later switch to this same view does nothing.
        mViewCurrentNext = pChild;
        super.addView(pChild);
    }

    @Override
    public void addView(View pChild, ViewGroup.LayoutParams pParams) {
        if (getChildCount() > 0) {
            switchView(pChild, pParams);
            return;
        }
        mViewCurrentNext = pChild;
        super.addView(pChild, pParams);
    }


    /**
     * Use this method to switch views in main container.
     * New view will be added to position 0 and picked by {@link #getContentView()}.
     * Per default the old views are removed; set the detach flag to detach them instead.
     *
     * @param pView New view to be shown.
     */
    public void switchView(View pView) {
        switchView(false, pView);
    }

    /**
     * Use this method to switch views in main container.
     * New view will be added to position 0 and picked by {@link #getContentView()}.
     * If the detach flag is set, old views are detached instead of removed and a previously
     * detached new view is reattached.
     *
     * @param pDetach Should detach old view?
     * @param pView   New view to be shown.
     */
    public void switchView(boolean pDetach, final View pView) {
        // New content defaults to WRAP_CONTENT in both directions.
        switchView(pDetach, pView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Use this method to switch views in main container.
     * New view will be added to position 0 and picked by {@link #getContentView()}.
     * Per default the old views are removed.
     *
     * @param pView       New view to be shown.
     * @param pLayParams  Layout params to be set on new view.
     */
    public void switchView(View pView, ViewGroup.LayoutParams pLayParams) {
        switchView(false, pView, pLayParams);
    }

    /**
     * Use this method to switch views in main container.
     * New view will be added to position 0 and picked by {@link #getContentView()}.
     * If the detach flag is set, old views are detached instead of removed and a previously
     * detached new view is reattached.
     *
     * @param pDetach     Should detach old view?
     * @param pView       New view to be shown.
     * @param pLayParams  Layout params to be set on new view.
     */
    public void switchView(boolean pDetach, final View pView, final ViewGroup.LayoutParams pLayParams) {
        // Switching animates unless asked not to.
        switchView(pDetach, pView, pLayParams, true);
    }

    /**
     * Use this method to switch views in main container.
     * New view will be added to position 0 and picked by {@link #getContentView()}.
     * Per default the old views are removed.
     *
     * @param pView       New view to be shown.
     * @param pAnimated   Should animate on view switch?
     */
    public void switchView(View pView, boolean pAnimated) {
        switchView(false, pView, pAnimated);
    }

    /**
     * Use this method to switch views in main container.
     * New view will be added to position 0 and picked by {@link #getContentView()}.
     * If the detach flag is set, old views are detached instead of removed and a previously
     * detached new view is reattached.
     *
     * @param pDetach     Should detach old view?
     * @param pView       New view to be shown.
     * @param pAnimated   Should animate on view switch?
     */
    public void switchView(boolean pDetach, final View pView, boolean pAnimated) {
        switchView(pDetach, pView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), pAnimated);
    }

    /**
     * Use this method to switch views in main container.
     * New view will be added to position 0 and picked by {@link #getContentView()}.
     * Per default the old views are removed.
     *
     * @param pView       New view to be shown.
     * @param pLayParams  Layout params to be set on new view.
     * @param pAnimated   Should animate on view switch?
     */
    public void switchView(final View pView, final ViewGroup.LayoutParams pLayParams, boolean pAnimated) {
        switchView(false, pView, pLayParams, pAnimated);
    }

    /**
     * Use this method to switch views in main container.
     * New view will be added to position 0 and picked by {@link #getContentView()}.
     * If the detach flag is set, old views are detached instead of removed and a previously
     * detached new view is reattached.
     *
     * @param pDetach     Should detach old view?
     * @param pView       New view to be shown.
     * @param pLayParams  Layout params to be set on new view.
     * @param pAnimated   Should animate on view switch?
     */
    public void switchView(boolean pDetach, final View pView, final ViewGroup.LayoutParams pLayParams, boolean pAnimated) {
        // Null when the frame is empty.
        final View viewCurrentPrev = getChildAt(0);
        //cancel a running switch animation of the current view
        if (viewCurrentPrev != null) {
            Animation animationCurrent = viewCurrentPrev.getAnimation();
            // Dropping the listener of an unfinished animation keeps its end callback from doing a
            // swap meant for an earlier switch.
            if (animationCurrent != null && !animationCurrent.hasEnded())
                animationCurrent.setAnimationListener(null);
            viewCurrentPrev.setAnimation(null);
            viewCurrentPrev.clearAnimation();
        }
        // Compared with both the pending view and the shown child, and only after any running
        // animation is cancelled.
        if (mViewCurrentNext == pView && viewCurrentPrev == pView)
            return; //always do nothing if new view is still showing

        boolean threadDetached = getParent() == null;
        boolean contentHasNoView = viewCurrentPrev == null;

        //Only animate when attached to a parent and there is a view to animate out.
        pAnimated = pAnimated && !threadDetached && !contentHasNoView;
        // Set before the animation starts, so the end callback always swaps in the latest
        // requested view.
        mViewCurrentNext = pView;
        if (pAnimated) {

            // The old view collapses vertically toward the frame's center in 150 ms. The new view
            // then expands from the center in another 150 ms. The pivot is in pixels of the frame,
            // not of the child.
            ScaleAnimation animationScaleToZero = new ScaleAnimation(
                    1f,
                    1f,
                    1f,
                    0f,
                    getWidth() / 2,
                    getHeight() / 2);
            animationScaleToZero.setDuration(150L);
            animationScaleToZero.setInterpolator(new AccelerateInterpolator());
            animationScaleToZero.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                /**
                 * Called when an animation ends.
                 *
                 * @param pAnimation The end animation.
                 */
                @Override
                public void onAnimationEnd(Animation pAnimation) {
                    // The swap is skipped when the target is already the first child, and only the
                    // grow animation runs.
                    if (getChildAt(0) != mViewCurrentNext) {
                        if (pDetach) {
                            // Every child is remembered so any of them can be reattached by a
                            // later detaching switch.
                            for (int i = 0; i < getChildCount(); i++)
                                mDetachedViews.add(getChildAt(i));
                            detachAllViewsFromParent();
                            if(mDetachedViews.remove(mViewCurrentNext)){
                                // attachViewToParent does not lay out by itself, so requestLayout
                                // follows. Calling super bypasses this class's addView, which
                                // would route back into switchView.
                                LayoutFrame.super.attachViewToParent(mViewCurrentNext, 0, pLayParams);
                                requestLayout();
                            } else {
                                // Not previously detached, so it is added as a fresh child.
                                LayoutFrame.super.addView(mViewCurrentNext, pLayParams);
                            }
                        } else {
                            removeAllViews();
                            LayoutFrame.super.addView(mViewCurrentNext, pLayParams);
                        }
                    }


                    ScaleAnimation animationOriginSizeToMiddle = new ScaleAnimation(
                            1f,
                            1f,
                            0f,
                            1f,
                            getWidth() / 2,
                            getHeight() / 2);
                    animationOriginSizeToMiddle.setDuration(150L);
                    animationOriginSizeToMiddle.setInterpolator(new DecelerateInterpolator());

                    // Forced visible in case the view was hidden before it was shown here.
                    mViewCurrentNext.setVisibility(VISIBLE);
                    mViewCurrentNext.startAnimation(animationOriginSizeToMiddle);
                }

                /**
                 * Called when an animation repeats.
                 *
                 * @param pAnimation The repeating animation.
                 */
                @Override
                public void onAnimationRepeat(Animation pAnimation) {

                }
            });
            viewCurrentPrev.startAnimation(animationScaleToZero);

        } else {
            // Same swap as the animated end callback, done at once.
            if (pDetach) {
                for (int i = 0; i < getChildCount(); i++) {
                    mDetachedViews.add(getChildAt(i));
                }
                detachAllViewsFromParent();
                if(mDetachedViews.remove(pView)) {
                    LayoutFrame.super.attachViewToParent(pView, 0, pLayParams);
                    requestLayout();
                } else {
                    LayoutFrame.super.addView(pView, pLayParams);
                }
            } else {
                removeAllViews();
                LayoutFrame.super.addView(pView, pLayParams);
            }
            // Forced visible in case the view was hidden before it was shown here.
            pView.setVisibility(VISIBLE);
        }
    }
}
