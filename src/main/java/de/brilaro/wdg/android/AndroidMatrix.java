/*
 * Wraps an android.graphics.Matrix so that IMatrix calls act on it, forwarding nearly every call
 * to the wrapped delegate. Methods taking another IMatrix cast it to AndroidMatrix and use its
 * delegate, so passing a different implementation fails with ClassCastException. The two rectangle
 * methods that take the library's RectF convert through two scratch platform rectangles held per
 * instance. As a result, concurrent calls on one instance would share those rectangles.
 */
package de.brilaro.wdg.android;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;

/**
 * Binding of {@link android.graphics.Matrix} to the {@link com.brilaro.wdg.IMatrix}.
 */
public class AndroidMatrix implements IMatrix {
    /**
     * Scratch rectangles reused by the library-RectF mapRect methods, so no platform rectangle is
     * allocated per call.
     */
    private RectF mTmpA = new RectF();
    private RectF mTmpB = new RectF();
    /**
     * The wrapped platform matrix. getDelegate exposes it, so changes made through that reference
     * are seen here.
     */
    private Matrix mMatrix;

    /**
     * Wraps the given matrix without copying it, so the caller and this object share state.
     */
    public AndroidMatrix(Matrix m) {
        mMatrix = m;
    }

    public AndroidMatrix(float values[]) {
        mMatrix = new Matrix();
        // values holds the nine entries of the 3x3 matrix in row-major order.
        mMatrix.setValues(values);
    }

    public AndroidMatrix() {
        this(new Matrix());
    }

    /**
     * Maps rectangle
     *
     * @param r will be updated per reference.
     */
    @Override
    public boolean mapRect(com.brilaro.wdg.RectF r) {
        // The library rectangle is copied into a platform one, mapped in place, then written back.
        // The result is true when the mapped rectangle stays axis-aligned, as after a scale or
        // translation but not after a 45 degree rotation.
        mTmpA.set(r.left, r.top, r.right, r.bottom);
        boolean res = mMatrix.mapRect(mTmpA);
        r.set(mTmpA.left, mTmpA.top, mTmpA.right, mTmpA.bottom);
        return res;
    }

    @Override
    public void set(IMatrix M) {
        // Copies the values of M into this matrix; M must be an AndroidMatrix.
        mMatrix.set(((AndroidMatrix) M).getDelegate());
    }

    public boolean postConcat(Matrix other) {
        return mMatrix.postConcat(other);
    }

    public boolean invert(Matrix to) {
        return mMatrix.invert(to);
    }

    @Override
    public void mapVectors(float[] vecs) {
        mMatrix.mapVectors(vecs);
    }

    public String toShortString() {
        return mMatrix.toShortString();
    }

    public void set(Matrix src) {
        mMatrix.set(src);
    }

    public boolean mapRect(RectF dst, RectF src) {
        return mMatrix.mapRect(dst, src);
    }

    public void setSinCos(float sinValue, float cosValue) {
        mMatrix.setSinCos(sinValue, cosValue);
    }

    public boolean setConcat(Matrix a, Matrix b) {
        return mMatrix.setConcat(a, b);
    }

    public boolean postSkew(float kx, float ky, float px, float py) {
        return mMatrix.postSkew(kx, ky, px, py);
    }

    public boolean preSkew(float kx, float ky, float px, float py) {
        return mMatrix.preSkew(kx, ky, px, py);
    }

    @Override
    public void setTranslate(float dx, float dy) {
        mMatrix.setTranslate(dx, dy);
    }

    public boolean preConcat(Matrix other) {
        return mMatrix.preConcat(other);
    }

    public void setSkew(float kx, float ky, float px, float py) {
        mMatrix.setSkew(kx, ky, px, py);
    }

    public boolean setRectToRect(RectF src, RectF dst, Matrix.ScaleToFit stf) {
        return mMatrix.setRectToRect(src, dst, stf);
    }

    public boolean mapRect(RectF rect) {
        return mMatrix.mapRect(rect);
    }

    public boolean preSkew(float kx, float ky) {
        return mMatrix.preSkew(kx, ky);
    }

    public void setSinCos(float sinValue, float cosValue, float px, float py) {
        mMatrix.setSinCos(sinValue, cosValue, px, py);
    }

    @Override
    public boolean setPolyToPoly(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount) {
        return mMatrix.setPolyToPoly(src, srcIndex, dst, dstIndex, pointCount);
    }

    @Override
    public void mapVectors(float[] dst, float[] src) {
        mMatrix.mapVectors(dst, src);
    }

    public void setSkew(float kx, float ky) {
        mMatrix.setSkew(kx, ky);
    }

    @Override
    public void mapVectors(float[] dst, int dstIndex, float[] src, int srcIndex, int vectorCount) {
        mMatrix.mapVectors(dst, dstIndex, src, srcIndex, vectorCount);
    }

    public boolean postSkew(float kx, float ky) {
        return mMatrix.postSkew(kx, ky);
    }

    @Override
    public void preConcat(IMatrix other) {
        mMatrix.preConcat(((AndroidMatrix) other).getDelegate());
    }

    @Override
    public void setConcat(IMatrix a, IMatrix b) {
        mMatrix.setConcat(((AndroidMatrix) a).getDelegate(), ((AndroidMatrix) b).getDelegate());
    }

    @Override
    public void postConcat(IMatrix other) {
        mMatrix.postConcat(((AndroidMatrix) other).getDelegate());
    }

    @Override
    public boolean invert(IMatrix to) {
        // The inverse goes into the other matrix's delegate; false is returned when this matrix
        // cannot be inverted.
        return invert(((AndroidMatrix) to).getDelegate());
    }

    @Override
    public void preTranslate(float dx, float dy) {
        mMatrix.preTranslate(dx, dy);
    }

    @Override
    public void setValues(float[] values) {
        mMatrix.setValues(values);
    }

    @Override
    public void getValues(float[] values) {
        mMatrix.getValues(values);
    }

    @Override
    public float mapRadius(float radius) {
        return mMatrix.mapRadius(radius);
    }

    @Override
    public void mapPoints(float[] pts) {
        mMatrix.mapPoints(pts);
    }

    @Override
    public void mapPoints(float[] dst, float[] src) {
        mMatrix.mapPoints(dst, src);
    }


    @Override
    public void mapPoints(float[] dst, int dstIndex, float[] src, int srcIndex, int pointCount) {
        mMatrix.mapPoints(dst, dstIndex, src, srcIndex, pointCount);
    }

    @Override
    public void postRotate(float degrees) {
        mMatrix.postRotate(degrees);
    }

    @Override
    public void postRotate(float degrees, float px, float py) {
        mMatrix.postRotate(degrees, px, py);
    }

    @Override
    public void postScale(float sx, float sy) {
        mMatrix.postScale(sx, sy);
    }

    @Override
    public void postScale(float sx, float sy, float px, float py) {
        mMatrix.postScale(sx, sy, px, py);
    }

    @Override
    public void postTranslate(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    public void preRotate(float degrees) {
        mMatrix.preRotate(degrees);
    }

    @Override
    public void preRotate(float degrees, float px, float py) {
        mMatrix.preRotate(degrees, px, py);
    }

    @Override
    public void preScale(float sx, float sy) {
        mMatrix.preScale(sx, sy);
    }

    @Override
    public void preScale(float sx, float sy, float px, float py) {
        mMatrix.preScale(sx, sy, px, py);
    }

    @Override
    public void setRotate(float degrees) {
        mMatrix.setRotate(degrees);
    }

    @Override
    public void setRotate(float degrees, float px, float py) {
        mMatrix.setRotate(degrees, px, py);
    }

    @Override
    public void setScale(float sx, float sy) {
        mMatrix.setScale(sx, sy);
    }

    @Override
    public void setScale(float sx, float sy, float px, float py) {
        mMatrix.setScale(sx, sy, px, py);
    }

    @Override
    public void reset() {
        mMatrix.reset();
    }

    @Override
    public boolean rectStaysRect() {
        return mMatrix.rectStaysRect();
    }


    @Override
    public boolean isIdentity() {
        return mMatrix.isIdentity();
    }

    @Override
    public String toString() {
        return mMatrix.toString();
    }

    @Override
    public IGraphics getGraphics() {
        // Always the shared singleton, since every matrix here is bound to Android.
        return AndroidGraphics.getInstance();
    }

    @Override
    public boolean mapRect(com.brilaro.wdg.RectF dst, com.brilaro.wdg.RectF src) {
        // The mapped src lands in the platform dst and is then copied back, so the previous values
        // of dst are replaced and src is left unchanged.
        mTmpA.set(dst.left, dst.top, dst.right, dst.bottom);
        mTmpB.set(src.left, src.top, src.right, src.bottom);
        boolean res = mapRect(mTmpA, mTmpB);
        dst.set(mTmpA.left, mTmpA.top, mTmpA.right, mTmpA.bottom);
        return res;
    }


    /**
     * Gives direct access to the wrapped matrix for platform APIs, and lets the IMatrix overloads
     * reach another instance's matrix.
     */
    public Matrix getDelegate() {
        return mMatrix;
    }


    /**
     * Nothing is released here, and isDestroyed always reports false, so the matrix stays usable
     * after destroy.
     */
    @Override
    public void destroy() {
    }

    @Override
    public boolean isDestroyed() {
        return false;
    }
}
