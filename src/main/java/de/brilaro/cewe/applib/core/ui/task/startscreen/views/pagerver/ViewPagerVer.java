/*
 * Turns the horizontal pager into a vertical one: a page transformer moves pages along Y instead
 * of X, and touch coordinates are swapped between the axes before and after the base pager sees
 * them. From the second page on, the pager intercepts touches and forwards each gesture by hand to
 * the child under the finger. It cancels that child once the pager has scrolled past the touch
 * slop.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.brilaro.core.log.Log;

public class ViewPagerVer extends ViewPager {

    /**
     * When set, the axes are swapped one to one; otherwise positions are also rescaled by the
     * view's aspect ratio.
     */
    private boolean mUseLegacyScrollingBehaviour = false;

    /**
     * Child hit at ACTION_DOWN that receives the forwarded gesture; null when nothing is
     * forwarded.
     */
    protected View mChildDispatchTouchEvent;

    private final int mTouchSlop;
    private float mTouchDownY;
    private boolean mSendCancel;

    public ViewPagerVer(Context context) {

        super(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        init();
    }

    public void setUseLegacyScrollingBehaviour(boolean pUseLegacyScrollingBehaviour) {

        mUseLegacyScrollingBehaviour = pUseLegacyScrollingBehaviour;
    }

    private void init() {

        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (getAdapter().getCount() < 2) {
            // Enable HitTesting on ScrollView, if there is only one view.
            return false;
        }

        if (mUseLegacyScrollingBehaviour) {
            ev.setLocation(ev.getY(), ev.getX());
        } else {
            // With width 1000 and height 2000, a touch at (100, 500) becomes (250, 200); the same
            // formula after super turns it back into (100, 500), so callers see the event
            // unchanged.
            ev.setLocation((ev.getY() / this.getMeasuredHeight()) * this.getMeasuredWidth(),
                (ev.getX() / this.getMeasuredWidth()) * this.getMeasuredHeight());
        }

        boolean intercepted = false;
        try {
            intercepted = super.onTouchEvent(ev);
        } catch (Throwable e) {
            Log.e(getClass(), "Android Bug: " + e.getMessage());
        }

        if (mUseLegacyScrollingBehaviour) {
            ev.setLocation(ev.getY(), ev.getX());
        } else {
            ev.setLocation((ev.getY() / this.getMeasuredHeight()) * this.getMeasuredWidth(),
                (ev.getX() / this.getMeasuredWidth()) * this.getMeasuredHeight());
        }

        return intercepted;
    }

    protected View getHitChild(float x, float y) {

        View res = null;
        Rect hitRect = new Rect();
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            child.getHitRect(hitRect);
            // Hit rects are in content coordinates, so the scroll is added to the touch point; the
            // first visible match wins, null if none.
            if (hitRect.contains((int) x + getScrollX(), (int) y + getScrollY())) {
                res = child;
                break;
            }
        }

        return res;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Forwarding starts at page 1, the same pages on which onInterceptTouchEvent claims
            // touches.
            if (getAdapter().getCount() > 1 && getCurrentItem() > 0) {
                mChildDispatchTouchEvent = getHitChild(ev.getX(), ev.getY());
            } else {
                mChildDispatchTouchEvent = null;
            }
            // Scroll position at touch down, used to measure how far the pager has moved during
            // the gesture.
            mTouchDownY = getScrollX();
            mSendCancel = false;
        }

        if (mChildDispatchTouchEvent != null) {
            float diffX = Math.abs(mTouchDownY - getScrollX());
            float x = getScrollX() - mChildDispatchTouchEvent.getLeft();
            float y = getScrollY() - mChildDispatchTouchEvent.getTop();
            boolean b = diffX > mTouchSlop;

            // Shifts the event by the child's offset from the scroll position, with the axes
            // swapped, and undoes the shift afterwards so super gets the original coordinates.
            ev.offsetLocation(y, x);
            // Past the slop, the child gets a single ACTION_CANCEL and is released, so the rest of
            // the gesture goes only to the pager; the real action is restored for super.
            if (b && !mSendCancel) {
                mSendCancel = true;

                int origialAction = ev.getAction();
                ev.setAction(MotionEvent.ACTION_CANCEL);
                mChildDispatchTouchEvent.dispatchTouchEvent(ev);
                ev.setAction(origialAction);
                mChildDispatchTouchEvent = null;
            } else {
                mChildDispatchTouchEvent.dispatchTouchEvent(ev);
            }

            ev.offsetLocation(-y, -x);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Enable HitTesting for child views starting with the second screen.
        return getAdapter().getCount() >= 2 && getCurrentItem() >= 1;
    }

    private class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            final float width = view.getWidth();
            final float height = view.getHeight();

            // Pages more than one page away are hidden. Within range, translationX cancels the
            // pager's horizontal shift and translationY moves the page vertically instead: at
            // position 0.5 the page moves back half its width and down half its height.
            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 1) {
                view.setAlpha(1);

                view.setTranslationX(width * -position);
                view.setTranslationY(height * position);
            } else {
                view.setAlpha(0);
            }

        }
    }
}
