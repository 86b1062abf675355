package de.brilaro.android.core.touch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

/**
 * Turns touch gestures into a matrix (scale, translation, rotation): one finger pans, two fingers
 * pan, zoom around their centre and rotate, each as {@link GDOptions} allow. The listener hears
 * when an interaction starts, every change of the matrix, and when it ends.
 * <p>
 * The matrix maps content to view coordinates: {@code x' = x * scale + translation}. The scale
 * stays between {@link #setMinScale} and {@link #setMaxScale}.
 * <p>
 * The flag of the listener calls: {@code userInitiated} of onInteractionStart is true for a touch
 * gesture and false for a change made by code ({@link #setScaleTranslate}). onInteractionEnd gets
 * true when a touch interaction ends while the user goes on touching (the number of fingers
 * changed, a new interaction follows at once) and false when the interaction is over.
 */
public class GDZoomTranslateRotate {

    /**
     * Hears the interactions (on the thread of the touch events / the main thread).
     */
    public interface GDListener {
        void onInteractionStart(boolean userInitiated);

        /**
         * @param matrix the new matrix (owned by the detector: copy it to keep it)
         */
        void onMatrixChanged(Matrix matrix, boolean userInitiated);

        void onInteractionEnd(boolean userInitiated);
    }

    /**
     * What the fingers may do. A "check slop" option makes that change wait until the fingers
     * moved further than the touch slop for it.
     */
    public static class GDOptions {
        public boolean panMatrixWith1Pointer = true;
        public boolean panMatrixWith2Pointers = true;
        public boolean zoomMatrixWith2Pointers = true;
        public boolean rotateMatrixWith2Pointers = false;
        public boolean scaleCheckSlop2Pointer = false;
        public boolean panCheckSlop2Pointer = false;
        public boolean rotateCheckSlop2Pointer = false;
    }

    private static final long ANIMATION_MS = 250;

    private final float mTouchSlop;
    private float mSlopFactor = 1f;
    private GDOptions mOptions = new GDOptions();
    private GDListener mListener;
    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private float mMinScale = 0.01f;
    private float mMaxScale = 100f;

    // touch state
    private boolean mInteracting;
    private boolean mMultiTouchSinceDown;
    private int mPointers;
    private float mDownX, mDownY;
    private float mLastX, mLastY;
    private float mLastDist;
    private float mLastAngle;
    private float mStartDist;
    private float mStartAngle;
    private float mStartX, mStartY;
    private boolean mPanAllowed2, mZoomAllowed2, mRotateAllowed2;

    private ValueAnimator mAnimator;

    public GDZoomTranslateRotate(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnGestureListener(GDListener listener) {
        mListener = listener;
    }

    public void setGestureOptions(GDOptions options) {
        mOptions = options == null ? new GDOptions() : options;
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /**
     * @param factor multiplies the touch slop (e.g. when the events are in zoomed coordinates)
     */
    public void setSlopFactor(float factor) {
        mSlopFactor = factor;
    }

    private float slop() {
        return mTouchSlop * mSlopFactor;
    }

    /**
     * Sets the matrix the next gesture starts from; the listener does not hear of it.
     */
    public void setCurrentMatrix(Matrix matrix) {
        mMatrix.set(matrix);
    }

    /**
     * @param values the 9 values of the matrix (see {@link Matrix#getValues})
     */
    public void setCurrentMatrix(float[] values) {
        mMatrix.setValues(values);
    }

    /**
     * @return a copy of the current matrix
     */
    public Matrix getCurrentMatrix() {
        return new Matrix(mMatrix);
    }

    /**
     * @return the scale of the current matrix
     */
    public float getScale() {
        mMatrix.getValues(mValues);
        return (float) Math.hypot(mValues[Matrix.MSCALE_X], mValues[Matrix.MSKEW_Y]);
    }

    /**
     * @return true if a second finger touched since the last first finger went down
     */
    public boolean isMultiTouchSinceTouchDown() {
        return mMultiTouchSinceDown;
    }

    /**
     * @return true unless an animation of {@link #setScaleTranslate} runs
     */
    public boolean hasAnimationEnded() {
        return mAnimator == null || !mAnimator.isRunning();
    }

    /**
     * Like {@link #setScaleTranslate(float, float, float, float, boolean, Runnable)} without a
     * callback.
     */
    public boolean setScaleTranslate(float scaleX, float scaleY, float translateX, float translateY, boolean animate) {
        return setScaleTranslate(scaleX, scaleY, translateX, translateY, animate, null);
    }

    /**
     * Sets the matrix to scale, then translate.
     *
     * @param onAnimated runs when the matrix is set (after the animation); may be null
     * @return true if the matrix changes (the listener hears of it), false if it is already so
     */
    public boolean setScaleTranslate(float scaleX, float scaleY, float translateX, float translateY,
                                     boolean animate, final Runnable onAnimated) {
        cancelAnimation();
        final Matrix target = new Matrix();
        target.setScale(scaleX, scaleY);
        target.postTranslate(translateX, translateY);
        if (target.equals(mMatrix)) {
            if (onAnimated != null) {
                onAnimated.run();
            }
            return false;
        }
        if (mListener != null) {
            mListener.onInteractionStart(false);
        }
        if (!animate) {
            mMatrix.set(target);
            notifyChanged(false);
            if (mListener != null) {
                mListener.onInteractionEnd(false);
            }
            if (onAnimated != null) {
                onAnimated.run();
            }
            return true;
        }
        final float[] from = new float[9];
        final float[] to = new float[9];
        final float[] now = new float[9];
        mMatrix.getValues(from);
        target.getValues(to);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            for (int i = 0; i < 9; i++) {
                now[i] = from[i] + (to[i] - from[i]) * f;
            }
            mMatrix.setValues(now);
            notifyChanged(false);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    mMatrix.set(target);
                    notifyChanged(false);
                }
                if (mListener != null) {
                    mListener.onInteractionEnd(false);
                }
                if (!mCancelled && onAnimated != null) {
                    onAnimated.run();
                }
            }
        });
        mAnimator = animator;
        animator.start();
        return true;
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator a = mAnimator;
            mAnimator = null;
            a.cancel();
        }
    }

    private void notifyChanged(boolean user) {
        if (mListener != null) {
            mListener.onMatrixChanged(mMatrix, user);
        }
    }

    /**
     * @return true (the detector takes every event of a gesture)
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                mMultiTouchSinceDown = false;
                mInteracting = false;
                mPointers = 1;
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMultiTouchSinceDown = true;
                restartWith(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                restartWith(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPointers == 1) {
                    move1(event.getX(), event.getY());
                } else if (mPointers >= 2 && event.getPointerCount() >= 2) {
                    move2(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endInteraction(false);
                mPointers = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The number of fingers changed: the running interaction ends (the user goes on) and the
     * reference points are taken anew, so the matrix does not jump.
     */
    private void restartWith(MotionEvent event, int leavingIndex) {
        if (mInteracting) {
            endInteraction(true);
        }
        int count = event.getPointerCount() - (leavingIndex >= 0 ? 1 : 0);
        mPointers = count;
        float[] p = new float[4];
        int j = 0;
        for (int i = 0; i < event.getPointerCount() && j < 2; i++) {
            if (i == leavingIndex) {
                continue;
            }
            p[j * 2] = event.getX(i);
            p[j * 2 + 1] = event.getY(i);
            j++;
        }
        if (count == 1) {
            mDownX = mLastX = p[0];
            mDownY = mLastY = p[1];
        } else if (count >= 2) {
            mStartX = mLastX = (p[0] + p[2]) / 2f;
            mStartY = mLastY = (p[1] + p[3]) / 2f;
            mStartDist = mLastDist = dist(p[0], p[1], p[2], p[3]);
            mStartAngle = mLastAngle = angle(p[0], p[1], p[2], p[3]);
            mPanAllowed2 = mOptions.panMatrixWith2Pointers && !mOptions.panCheckSlop2Pointer;
            mZoomAllowed2 = mOptions.zoomMatrixWith2Pointers && !mOptions.scaleCheckSlop2Pointer;
            mRotateAllowed2 = mOptions.rotateMatrixWith2Pointers && !mOptions.rotateCheckSlop2Pointer;
        }
    }

    private void startInteraction() {
        if (!mInteracting) {
            mInteracting = true;
            if (mListener != null) {
                mListener.onInteractionStart(true);
            }
        }
    }

    private void endInteraction(boolean userGoesOn) {
        if (mInteracting) {
            mInteracting = false;
            if (mListener != null) {
                mListener.onInteractionEnd(userGoesOn);
            }
        }
    }

    private void move1(float x, float y) {
        if (!mOptions.panMatrixWith1Pointer) {
            return;
        }
        if (!mInteracting) {
            if (dist(mDownX, mDownY, x, y) <= slop()) {
                return;
            }
            startInteraction();
            // the gesture starts where the slop was passed, so the content does not jump
            mLastX = x;
            mLastY = y;
            return;
        }
        mMatrix.postTranslate(x - mLastX, y - mLastY);
        mLastX = x;
        mLastY = y;
        notifyChanged(true);
    }

    private void move2(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0), x1 = event.getX(1), y1 = event.getY(1);
        float cx = (x0 + x1) / 2f;
        float cy = (y0 + y1) / 2f;
        float d = dist(x0, y0, x1, y1);
        float a = angle(x0, y0, x1, y1);

        // options that wait for the slop are switched on once the fingers passed it
        if (!mPanAllowed2 && mOptions.panMatrixWith2Pointers && dist(mStartX, mStartY, cx, cy) > slop()) {
            mPanAllowed2 = true;
        }
        if (!mZoomAllowed2 && mOptions.zoomMatrixWith2Pointers && Math.abs(d - mStartDist) > slop()) {
            mZoomAllowed2 = true;
        }
        if (!mRotateAllowed2 && mOptions.rotateMatrixWith2Pointers
                && Math.abs(normalize(a - mStartAngle)) * d / 2f > slop()) {
            mRotateAllowed2 = true;
        }
        boolean any = mPanAllowed2 || mZoomAllowed2 || mRotateAllowed2;
        if (!any) {
            return;
        }
        if (!mInteracting) {
            startInteraction();
            mLastX = cx;
            mLastY = cy;
            mLastDist = d;
            mLastAngle = a;
            return;
        }
        boolean changed = false;
        if (mPanAllowed2) {
            mMatrix.postTranslate(cx - mLastX, cy - mLastY);
            changed = true;
        }
        if (mZoomAllowed2 && mLastDist > 0) {
            float f = d / mLastDist;
            float s = getScale();
            float target = Math.max(mMinScale, Math.min(mMaxScale, s * f));
            f = s > 0 ? target / s : 1f;
            if (f != 1f) {
                mMatrix.postScale(f, f, cx, cy);
                changed = true;
            }
        }
        if (mRotateAllowed2) {
            float deg = (float) Math.toDegrees(normalize(a - mLastAngle));
            if (deg != 0f) {
                mMatrix.postRotate(deg, cx, cy);
                changed = true;
            }
        }
        mLastX = cx;
        mLastY = cy;
        mLastDist = d;
        mLastAngle = a;
        if (changed) {
            notifyChanged(true);
        }
    }

    private static float dist(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    private static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.atan2(y1 - y0, x1 - x0);
    }

    /**
     * @return the angle in -PI..PI
     */
    private static float normalize(float rad) {
        while (rad > Math.PI) {
            rad -= 2 * Math.PI;
        }
        while (rad < -Math.PI) {
            rad += 2 * Math.PI;
        }
        return rad;
    }
}
