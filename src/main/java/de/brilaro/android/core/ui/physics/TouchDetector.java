/*
 * Turns one finger's gesture on a view into scrolling along one axis and reports taps, long taps,
 * drags and flings to a listener. During a drag, onTouch sets the Dynamics position to its value
 * at the press plus the finger's travel. On release it hands the measured velocity to the
 * Dynamics, and computeScrollOffset, called while drawing, moves it on until it rests. apply
 * copies the position into the view's scroll. setDynamics must come before onTouch, stop, snapTo
 * or offsetDynamics.
 */
package de.brilaro.android.core.ui.physics;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Scrolls a view by touch along one axis: the position of the {@link Dynamics} is the offset of
 * the content, applied as the view's scroll (scrollY = -position vertically).
 */
public class TouchDetector implements ITouchDetector {
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;
    /**
     * Pixels per second, the unit the tracker reports below. A release slower than this starts no
     * fling, and a fling ends once its velocity decays beneath it.
     */
    private static final float REST_VELOCITY = 10f;

    private final View mView;
    private final TouchListener mListener;
    private final int mOrientation;
    private final int mTouchSlop;
    /**
     * Long presses are judged only at release, by the time held, so a held finger gets no
     * long-press callback until it lifts.
     */
    private final int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    private Dynamics mDynamics;
    private boolean mScrollAlways;
    private VelocityTracker mTracker;
    private float mDownPos;
    private float mDownDynamicsPos;
    private float mDownX;
    private float mDownY;
    private long mDownTime;
    private boolean mDragging;
    private boolean mFlinging;

    public TouchDetector(View view, TouchListener listener, int orientation) {
        mView = view;
        mListener = listener;
        mOrientation = orientation;
        mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public void setDynamics(Dynamics dynamics) {
        mDynamics = dynamics;
    }

    @Override
    public void setScrollAlways(boolean always) {
        mScrollAlways = always;
    }

    @Override
    public void offsetDynamics(int offset) {
        mDynamics.offset(offset);
        apply();
    }

    private float axis(MotionEvent e) {
        return mOrientation == VERTICAL ? e.getY() : e.getX();
    }

    private void apply() {
        // The sign flips: a position of -120.4 gives a scroll of 120, so a more negative position
        // shows content further along.
        int p = -Math.round(mDynamics.getPosition());
        if (mOrientation == VERTICAL) {
            mView.scrollTo(mView.getScrollX(), p);
        } else {
            mView.scrollTo(p, mView.getScrollY());
        }
    }

    private boolean canScroll() {
        // With min below max the Dynamics has room to move; otherwise a drag only starts when
        // setScrollAlways(true) was set.
        return mScrollAlways || mDynamics.mMinPosition < mDynamics.mMaxPosition;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mTracker == null) {
            mTracker = VelocityTracker.obtain();
        }
        mTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFlinging = false;
                mDragging = false;
                mDownPos = axis(event);
                mDownX = event.getX();
                mDownY = event.getY();
                mDownTime = event.getEventTime();
                mDownDynamicsPos = mDynamics.getPosition();
                mDynamics.setState(mDownDynamicsPos, 0, event.getEventTime());
                mListener.TD_downAt((int) event.getX(), (int) event.getY());
                mListener.TD_onImmediateTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                float delta = axis(event) - mDownPos;
                if (!mDragging && Math.abs(delta) > mTouchSlop && canScroll()) {
                    mDragging = true;
                    mListener.TD_onLateTouch(event.getX(), event.getY());
                }
                if (mDragging) {
                    // Resetting to the press position before offsetting makes the result absolute.
                    // Pressed at -100, a finger 30 px further along gives -70, clamped to the
                    // limits, rather than a sum of per-move steps.
                    mDynamics.setState(mDownDynamicsPos, 0, event.getEventTime());
                    mDynamics.offset(delta);
                    apply();
                }
                return true;
            case MotionEvent.ACTION_UP:
                mListener.TD_upAt((int) event.getX(), (int) event.getY());
                if (mDragging) {
                    mTracker.computeCurrentVelocity(1000);
                    float vx = mTracker.getXVelocity();
                    float vy = mTracker.getYVelocity();
                    float v = mOrientation == VERTICAL ? vy : vx;
                    mDynamics.setState(mDynamics.getPosition(), v, event.getEventTime());
                    // A release below REST_VELOCITY leaves mFlinging false, so computeScrollOffset
                    // does nothing and TD_onIdle is not called for it.
                    mFlinging = !mDynamics.isAtRest(REST_VELOCITY);
                    mListener.TD_onFling(vx, vy);
                    mView.invalidate();
                } else if (event.getEventTime() - mDownTime >= mLongPressTimeout) {
                    // Clicks go to the press point; a false from TD_longClickAt falls back to a
                    // plain click.
                    if (!mListener.TD_longClickAt((int) mDownX, (int) mDownY)) {
                        mListener.TD_clickAt((int) mDownX, (int) mDownY);
                    }
                } else {
                    mListener.TD_clickAt((int) mDownX, (int) mDownY);
                }
                recycle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                recycle();
                return true;
            default:
                return false;
        }
    }

    private void recycle() {
        mDragging = false;
        if (mTracker != null) {
            mTracker.recycle();
            mTracker = null;
        }
    }

    @Override
    public void stop() {
        mFlinging = false;
        mDynamics.setState(mDynamics.getPosition(), 0, android.os.SystemClock.uptimeMillis());
    }

    @Override
    public void snapTo(int position) {
        mDynamics.setState(position, 0, android.os.SystemClock.uptimeMillis());
        // offset(0) clamps the requested position to the limits before it is applied.
        mDynamics.offset(0);
        apply();
    }

    @Override
    public boolean computeScrollOffset() {
        if (!mFlinging) {
            return false;
        }
        // Dynamics.update caps a frame at 50 ms and zeroes the velocity when a limit is hit, so a
        // fling into an edge ends within this same call.
        mDynamics.update(android.os.SystemClock.uptimeMillis());
        apply();
        if (mDynamics.isAtRest(REST_VELOCITY)) {
            mFlinging = false;
            mListener.TD_onIdle();
        }
        return mFlinging;
    }
}
