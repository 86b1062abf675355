/*
 * Eases an element's shown geometry, alpha and inner matrix towards target values. set jumps at
 * once, each computeFrame closes part of the remaining gap, and a caller repeats it until
 * hasStopped reports every value within tolerance. All methods are synchronized, and matrices are
 * copied in and out.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The animated geometry of a render element. Each frame moves the current values a fixed share
 * of the way towards the target, until they are close enough to count as arrived.
 */
public class RenderElementAnimation {
    /**
     * The remaining gap shrinks by the factor 0.7 each frame. From 0 towards 100 the values go 30,
     * 51, 65.7, and the gap falls under 0.5 after 15 frames.
     */
    private static final float STEP = 0.3f;
    private static final float EPS_POS = 0.5f;
    private static final float EPS_ROT = 0.5f;
    private static final float EPS_ALPHA = 2f;
    private static final float EPS_MATRIX = 0.001f;

    private float mLeft;
    private float mTop;
    private float mWidth;
    private float mHeight;
    private float mRotation;
    /**
     * Starts fully opaque; set leaves alpha alone, and only setAlpha and computeFrame change it.
     */
    private float mAlpha = 255;
    private float[] mInnerMatrix;

    /**
     * Jumps to the given values (no animation).
     */
    public synchronized void set(float left, float top, float width, float height, float rotation, float[] innerMatrix) {
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mInnerMatrix = innerMatrix == null ? null : innerMatrix.clone();
    }

    public synchronized void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    /**
     * Moves one step towards the target.
     */
    public synchronized void computeFrame(float left, float top, float width, float height, float rotation, float alpha,
                                          float[] innerMatrix) {
        mLeft = step(mLeft, left);
        mTop = step(mTop, top);
        mWidth = step(mWidth, width);
        mHeight = step(mHeight, height);
        mRotation = step(mRotation, rotation);
        mAlpha = step(mAlpha, alpha);
        // A null target drops the matrix at once, and a matrix of a new length is taken over as it
        // is, since it has no matching entries to step from.
        if (innerMatrix == null) {
            mInnerMatrix = null;
        } else if (mInnerMatrix == null || mInnerMatrix.length != innerMatrix.length) {
            mInnerMatrix = innerMatrix.clone();
        } else {
            for (int i = 0; i < innerMatrix.length; i++) {
                mInnerMatrix[i] = step(mInnerMatrix[i], innerMatrix[i]);
            }
        }
    }

    public synchronized boolean hasStopped(float left, float top, float width, float height, float rotation, float alpha,
                                           float[] innerMatrix) {
        if (Math.abs(mLeft - left) > EPS_POS || Math.abs(mTop - top) > EPS_POS || Math.abs(mWidth - width) > EPS_POS
                || Math.abs(mHeight - height) > EPS_POS || Math.abs(mRotation - rotation) > EPS_ROT
                || Math.abs(mAlpha - alpha) > EPS_ALPHA) {
            return false;
        }
        // If either matrix is null or their lengths differ, the matrices are not compared and only
        // the scalar values decide.
        if (innerMatrix != null && mInnerMatrix != null && innerMatrix.length == mInnerMatrix.length) {
            for (int i = 0; i < innerMatrix.length; i++) {
                // The tolerance is relative for large entries and 0.001 for small ones: a target
                // of 500 allows 0.5, and a target of 0.2 allows 0.001.
                float tolerance = Math.max(EPS_MATRIX, Math.abs(innerMatrix[i]) * EPS_MATRIX);
                if (Math.abs(mInnerMatrix[i] - innerMatrix[i]) > tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    private static float step(float current, float target) {
        return current + (target - current) * STEP;
    }

    public synchronized float getLeft() {
        return mLeft;
    }

    public synchronized float getTop() {
        return mTop;
    }

    public synchronized float getWidth() {
        return mWidth;
    }

    public synchronized float getHeight() {
        return mHeight;
    }

    public synchronized float getRotation() {
        return mRotation;
    }

    public synchronized float getAlpha() {
        return mAlpha;
    }

    public synchronized float[] getInnerMatrix() {
        return mInnerMatrix == null ? null : mInnerMatrix.clone();
    }
}
