package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

/**
 * Snaps a view's scroll position to lines from a SnapLineProvider along one axis. Crossing a line
 * jumps onto it. Coming to rest within a line's range starts a ViewAccelerator pulling towards it.
 * While a touch is in progress, no snapping happens.
 */
public class SnapLines {

    /**
     * Interface to a vertical layout manager.
     */
    public interface SnapLineProvider {
        /**
         * Returns the best suited snap line in the given scroll direction, starting with 'pos'.
         *
         * @param pos       The position
         * @param direction The scroll direction: -1, 0 or +1.
         */
        int getNearestSnapLinePosition(int pos, int direction);

        /**
         * onScroll reads index 1 when the position is past the line and index 0 otherwise; a
         * distance larger than that entry leaves the view unsnapped.
         */
        void getNearestSnapLineRanges(int pos, int direction, int ranges[] /* length 2: backwards, forwards */);

        /**
         * Fills the gravity towards the snap line (length 2: backwards, forwards).
         * The value is used as acceleration towards the snap line, zero disables the acceleration.
         */
        void getNearestSnapLineGravity(int pos, int direction, int gravity[]);
    }

    /**
     * snapAxis must be one of these; getScrollPosition throws IllegalStateException for any other
     * value, so a bad axis already fails in the constructor.
     */
    private static final int DIR_HORIZONTAL = 0;
    private static final int DIR_VERTICAL = 1;

    final View mHostView;
    final SnapLineProvider mSnapLineProvider;
    final int mSnapAxis;
    VTracker mTracker = new VTracker();

    int mLastSnapLineHash; //to detect a change of the snap field
    ViewAccelerator mViewAccelerator; // we need the ability to abort older snap accelerators, when a new touch event arrives, thus we need a local reference
    VelocityTracker mTouchTracker;
    long mLastTouchTime = 0;
    boolean mInTouch;


    public SnapLines(View hostView, int snapAxis, SnapLineProvider snapLineProvider) {
        mHostView = hostView;
        mSnapAxis = snapAxis;
        mSnapLineProvider = snapLineProvider;
        // Seeds the tracker so that the first real scroll step already yields a velocity instead
        // of only a baseline.
        mTracker.track(getScrollPosition());
    }

    /**
     * Return the current scroll position of the host view, needed for tracker.
     */
    protected int getScrollPosition() {

        switch (mSnapAxis) {
            case DIR_HORIZONTAL:
                return mHostView.getScrollX();
            case DIR_VERTICAL:
                return mHostView.getScrollY();
            default:
                throw new IllegalStateException("unknown scroll axis");
        }
    }

    /**
     * Scrolls the host view by the given amount along the given axis.
     * Scroll views are scrolled smoothly.
     */
    protected static void scrollView(View hostView, int direction, int amount) {
        if (direction == DIR_HORIZONTAL) {
            if (hostView instanceof HorizontalScrollView) {
                ((HorizontalScrollView) hostView).smoothScrollBy(amount, 0);
            } else {
                hostView.scrollBy(amount, 0);
            }
        } else {
            if (hostView instanceof ScrollView) {
                ((ScrollView) hostView).smoothScrollBy(0, amount);
            } else {
                hostView.scrollBy(0, amount);
            }
        }

    }

    /**
     * Returns false so the host view still handles the touch itself. Lifting the finger runs a
     * synthetic onScroll with equal old and new positions, so snapping is evaluated at the resting
     * position with direction 0.
     */
    public boolean onTouch(View v, MotionEvent event) {
        long t = System.currentTimeMillis();
        long dT = t - mLastTouchTime;
        mLastTouchTime = t;

        if (mTouchTracker == null) {
            mTouchTracker = VelocityTracker.obtain();
        }

        mTouchTracker.addMovement(event);

        int action = event.getActionMasked();
        // A secondary pointer going up does not end the touch phase here.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mInTouch = false;
            // 1000 gives the velocity in pixels per second.
            mTouchTracker.computeCurrentVelocity(1000);

            //extrapolated positions of the last recorded motion, currently not used
            int injectPosX = mSnapAxis == DIR_HORIZONTAL ? mHostView.getScrollX() + (int) Math.ceil(mTouchTracker.getXVelocity() * (float) dT / (float) 1000.0) : mHostView.getScrollX();
            int injectPosY = mSnapAxis == DIR_VERTICAL ? mHostView.getScrollY() + (int) Math.ceil(mTouchTracker.getYVelocity() * (float) dT / (float) 1000.0) : mHostView.getScrollY();

            //just translate/transform the event to meet the same states as onScroll, in order to get onScroll running and run the snap line algo
            onScroll(mHostView.getScrollX(), mHostView.getScrollY(), mHostView.getScrollX(), mHostView.getScrollY());

        } else {
            // Every other action, including ACTION_MOVE, counts as touching, which suppresses
            // snapping in onScroll.
            mInTouch = true;
        }

        return false;

    }

    public void onScroll(int scrollX, int scrollY, int oldX, int oldY) {
        onScroll(scrollX, scrollY, oldX, oldY, false);
    }

    /**
     * Only the configured axis is used. While touching, this only tracks the position and cancels
     * any accelerator. Otherwise there are three outcomes: a crossed line makes the view jump onto
     * it; a position within range but off the line starts a single accelerator; anything else
     * stops the accelerator.
     */
    public void onScroll(int scrollXUnnormalized, int scrollYUnnormalized, int oldXUnnormalized, int oldYUnnormalized, boolean passThru) {

        int scroll = mSnapAxis == DIR_HORIZONTAL ? scrollXUnnormalized : scrollYUnnormalized;
        int oldScroll = mSnapAxis == DIR_HORIZONTAL ? oldXUnnormalized : oldYUnnormalized;

        // The synthetic call from onTouch has no movement, so it keeps the last measured velocity.
        boolean hasMoved = oldScroll - scroll != 0;
        if (hasMoved) {
            //push a new event value to the tracker, being aware of precision loss
            mTracker.track(scroll);
        }

        if (mInTouch) {
            //while user is moving, we prevent the accelerator to interfere us
            if (mViewAccelerator != null) {
                //first we need to expire any potential accelerator, so it can't interfere with us touching the hostview
                mViewAccelerator.abort();
                mViewAccelerator = null;
            }
            return;
        }


        int direction = sgn(scroll - oldScroll);

        int snapLine = mSnapLineProvider.getNearestSnapLinePosition(scroll, direction);
        int snapDistance = snapLine - scroll;
        int directionOldHint = sgn(oldScroll - snapLine);
        int direction2Snap = sgn(scroll - snapLine);
        boolean crossedSnapLine = directionOldHint != 0 && directionOldHint != direction2Snap; // this is true if the scroll goes zero-crossing  the snap line

        // Resting exactly on the line uses index 0.
        int wantCross = scroll > snapLine ? 1 : 0; //index 1 if we are past the snap line
        int range[] = new int[2];
        mSnapLineProvider.getNearestSnapLineRanges(scroll, direction, range);
        int snapRange = range[wantCross];

        int gravity[] = new int[2];
        mSnapLineProvider.getNearestSnapLineGravity(scroll, direction, gravity);
        int gravityAtSnapLine = gravity[wantCross];

        // Any change of line, gravity or range aborts an accelerator still aimed at the old
        // target.
        int currentHash = scrollHash(snapLine, gravityAtSnapLine, snapRange);
        if (currentHash != mLastSnapLineHash) {
            mLastSnapLineHash = currentHash;
            //we have seen a new snap field, abort potentially outdated accelerator
            if (mViewAccelerator != null) {
                mViewAccelerator.abort();
                mViewAccelerator = null;
            }
        }


        if (crossedSnapLine) {
            if (mViewAccelerator != null) {
                mViewAccelerator.abort();
                mViewAccelerator = null;
            }
            scrollView(mHostView, mSnapAxis, snapDistance);
        } else if (Math.abs(snapDistance) <= snapRange && snapDistance != 0) {

            // The accelerator's own scroll steps re-enter onScroll; this check keeps them from
            // restarting it, and its final step over the line ends in the exact jump above.
            if (mViewAccelerator == null) {

                float currentSpeed = mTracker.getVelocity(); //this may be NaN
                if (Float.isNaN(currentSpeed)) {
                    // Fallback assumes the step took 10 ms: a 5 px step gives 500 px/s.
                    currentSpeed = 100 * (scroll - oldScroll);
                }

                mViewAccelerator = new ViewAccelerator(mHostView, mSnapAxis, currentSpeed, gravityAtSnapLine * sgn(snapDistance));
            }
        } else {
            if (mViewAccelerator != null) {
                mViewAccelerator.abort();
                mViewAccelerator = null;
            }
        }

    }

    /**
     * A plain weighted sum, used only to compare against the previous value; int overflow just
     * wraps.
     */
    static int scrollHash(int snapLinePos, int gravity, int pixelSnapRange) {
        return snapLinePos * 111 + gravity * 237 + pixelSnapRange * 331;
    }

    protected static int sgn(int v) {
        if (v < 0) {
            return -1;
        }
        if (v > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Scrolls the view with a constant acceleration, driven by the main looper every 10 ms until aborted.
     */
    protected static class ViewAccelerator implements Runnable {

        /**
         * Checked at every tick; once set, the runnable stops reposting itself.
         */
        volatile boolean abort = false;

        final Handler handler = new Handler(Looper.getMainLooper());
        WeakReference<View> view;
        int axis;
        float acceleration;
        float velocity;
        boolean pinned;
        long lastTime; //should be roughly System.currentTime


        /**
         * Posts itself at once, so the first tick sees a deltaT of about 0.
         */
        ViewAccelerator(View hostView, int axis, float initialSpeed /* positive value means to the right/down, negative to left/up*/, float acceleration) {
            view = new WeakReference<>(hostView);
            this.acceleration = acceleration;
            this.velocity = initialSpeed;
            lastTime = System.currentTimeMillis();
            this.axis = axis;
            pinned = false;
            handler.post(this);
        }

        void setPinned(boolean pinned) {
        }

        void abort() {
            abort = true;
        }

        @Override
        public void run() {
            // Zero acceleration ends the loop before any scroll, even with a non-zero initial
            // speed.
            if (abort || acceleration == 0) {
                return;
            }

            // Held weakly so the pending callback does not keep the view alive; once the view is
            // collected, the loop ends.
            View hostView = view.get();
            if (hostView == null) {
                return;
            }

            if (!pinned) {
                //acceleration integration
                long currentTime = System.currentTimeMillis();
                // Velocity is updated before it is used for the step. Example: velocity 0,
                // acceleration 1000, 10 ms gives 10 px/s and dx = ceil(0.1) = 1. Because of ceil,
                // velocity -10 gives ceil(-0.1) = 0, so upward pulls move only from 100 px/s on.
                float deltaT = currentTime - lastTime;
                velocity += acceleration * deltaT / 1000.0F;
                lastTime = currentTime;

                //velocity integration
                int dx = (int) Math.ceil(velocity * deltaT / 1000.0F);
                scrollView(hostView, axis, dx);
            }


            // Ticks about every 10 ms on the main looper.
            handler.postDelayed(this, 10);

        }
    }
}
