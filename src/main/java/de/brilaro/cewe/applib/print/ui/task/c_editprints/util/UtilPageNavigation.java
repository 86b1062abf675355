/*
 * Turns horizontal drag and fling gestures on a view into whole-page step counts, and forwards
 * ViewPager2 page selections to a one-method listener. For swipes, a GestureDetectorCompat
 * listener adds up scroll distance and reports it in units of SWIPE_DIP_PER_PAGE, carrying any
 * remainder forward. A fling starts a FlingAnimation whose animated value feeds the same running
 * total, so a fling keeps emitting steps until it stops or a new touch cancels it. The
 * page-selection helper registers a listener whose only non-empty callback is onPageSelected.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.animation.FlingAnimation;
import android.support.animation.FloatPropertyCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;

public class UtilPageNavigation {

    public interface OnSwipeListener {
        void onSwipe(int offset);
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    /**
     * Swipe distance in dip that counts as one page step; each attached detector converts it to
     * pixels once.
     */
    static final float SWIPE_DIP_PER_PAGE = 20;

    /**
     * Adds swipe detector to the given view
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setHorizontalSwipeListener(Context context, View targetView,
                                                  OnSwipeListener onSwipeListener) {
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            private float SWIPE_PIX_PER_PAGE = UIProperties.dipToPix(SWIPE_DIP_PER_PAGE);
            private float mDxSum = 0;
            private float mDySum = 0;
            private FlingAnimation mFlingAnimation;

            // Reports whole pages only when horizontal travel outweighs vertical and reaches one
            // page. Example at 40 px per page: a total of 100 gives onSwipe(2) and keeps 20, and a
            // total of -100 gives onSwipe(-2) and keeps -20, because both the cast and % truncate
            // toward zero. Without a listener nothing is reported and the totals keep growing.
            private boolean handleSwipe() {
                if (Math.abs(mDxSum) > Math.abs(mDySum) && Math.abs(mDxSum) >= SWIPE_PIX_PER_PAGE) {
                    if (onSwipeListener != null) {
                        float dx = (mDxSum / SWIPE_PIX_PER_PAGE);
                        mDxSum = mDxSum % SWIPE_PIX_PER_PAGE;
                        mDySum = 0;
                        onSwipeListener.onSwipe((int) dx);
                        return true;
                    }
                }
                return false;
            }

            // distanceX is the previous position minus the current one, so dragging left adds
            // positive distance and yields positive offsets.
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mDxSum += distanceX;
                mDySum += distanceY;
                if (handleSwipe()) {
                    return true;
                }
                return false;
            }

            // Returning true makes the detector deliver the later scroll and fling events of this
            // gesture; a new touch also stops any running fling.
            public boolean onDown(MotionEvent event) {
                if (mFlingAnimation != null) {
                    mFlingAnimation.cancel();
                }
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Both totals restart from zero, so scroll remainder left over from the drag is
                // dropped.
                mDxSum = 0;
                mDySum = 0;
                if (Math.abs(dx) > Math.abs(dy)) {
                    // The animation has no target object; the anonymous property keeps its own
                    // value and ignores the View argument.
                    mFlingAnimation = new FlingAnimation(null, new FloatPropertyCompat<View>("handleSwipe") {

                        float mValue = 0;

                        @Override
                        public float getValue(View object) {
                            return mValue;
                        }

                        @Override
                        public void setValue(View object, float value) {
                            // Each frame adds only the change since the previous frame, so steps
                            // come out progressively as the fling slows.
                            float dx = value - mValue;
                            mDxSum += dx;
                            mValue = value;
                            handleSwipe();
                        }
                    });

                    // Velocity is negated so a leftward fling, which has negative velocityX, grows
                    // the value with the same sign as a leftward scroll.
                    mFlingAnimation.setStartVelocity(-velocityX).setFriction(1.1f).start();
                }

                return true;
            }
        });

        // Replaces any touch listener already on targetView; the detector's result decides whether
        // the event is consumed.
        targetView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }

    /**
     * Adds a listener that calls {@link OnPageSelectedListener#onPageSelected(int)} when page selected
     */
    public static ViewPager2.OnPageChangeListener addPageSelectedListener(ViewPager2 viewPager2,
                                                                          OnPageSelectedListener onPageSelectedListener) {

        ViewPager2.OnPageChangeListener onPageChangeListener = new ViewPager2.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageSelectedListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager2.addOnPageChangeListener(onPageChangeListener);

        // Returned so the caller holds the registered listener instance.
        return onPageChangeListener;
    }
}
