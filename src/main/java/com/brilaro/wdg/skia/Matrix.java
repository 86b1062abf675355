/*
 * Keeps a 3x3 transform as nine floats and implements IMatrix in plain Java. The set methods
 * overwrite the whole array with a fresh scale, rotate or translate matrix. The pre and post
 * variants build that matrix in a scratch array and multiply it on the right or on the left of the
 * current one. Point mapping divides by the third homogeneous coordinate, vector mapping uses only
 * the linear part, and mapRadius, mapRect and setPolyToPoly build on these. destroy only sets a
 * flag that isDestroyed reports.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import java.util.Arrays;

/**
 * A 3x3 matrix in row-major order, as described by IMatrix. Points map as column vectors, so
 * pre-operations act on points before the current mapping and post-operations after it.
 */
public class Matrix implements IMatrix {
    /**
     * Indices 0..2 are the x row and 3..5 the y row, with the translation in 2 and 5; indices 6..8
     * are the perspective row.
     */
    private final float[] mV = new float[9];
    private boolean mDestroyed;

    public Matrix() {
        reset();
    }

    /**
     * @param values nine values in row-major order
     */
    public Matrix(float[] values) {
        setValues(values);
    }

    /**
     * Reads the source's nine values into this matrix's own array.
     */
    public Matrix(IMatrix src) {
        src.getValues(mV);
    }

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void set(IMatrix src) {
        src.getValues(mV);
    }

    @Override
    public boolean isIdentity() {
        return mV[0] == 1 && mV[1] == 0 && mV[2] == 0 && mV[3] == 0 && mV[4] == 1 && mV[5] == 0 && mV[6] == 0
                && mV[7] == 0 && mV[8] == 1;
    }

    @Override
    public void reset() {
        Arrays.fill(mV, 0);
        mV[0] = mV[4] = mV[8] = 1;
    }

    private static void setScale(float[] m, float sx, float sy, float px, float py) {
        m[0] = sx;
        m[1] = 0;
        // The pivot stays fixed: for sx = 2 and px = 10 the offset is 10 - 20 = -10, so x = 10
        // maps to 2 * 10 - 10 = 10.
        m[2] = px - sx * px;
        m[3] = 0;
        m[4] = sy;
        m[5] = py - sy * py;
        m[6] = m[7] = 0;
        m[8] = 1;
    }

    private static void setRotate(float[] m, float degrees, float px, float py) {
        double rad = Math.toRadians(degrees);
        float sin = (float) Math.sin(rad);
        float cos = (float) Math.cos(rad);
        // exact values for the right angles, so that rotated bitmaps keep whole pixel sizes
        if (degrees % 90 == 0) {
            // At 90 degrees this gives sin = 1 and cos = 0, so the point (1, 0) maps to exactly
            // (0, 1).
            sin = Math.round(sin);
            cos = Math.round(cos);
        }
        m[0] = cos;
        m[1] = -sin;
        // These translation terms keep (px, py) in place under the rotation.
        m[2] = px - cos * px + sin * py;
        m[3] = sin;
        m[4] = cos;
        m[5] = py - sin * px - cos * py;
        m[6] = m[7] = 0;
        m[8] = 1;
    }

    private static void setTranslate(float[] m, float dx, float dy) {
        m[0] = 1;
        m[1] = 0;
        m[2] = dx;
        m[3] = 0;
        m[4] = 1;
        m[5] = dy;
        m[6] = m[7] = 0;
        m[8] = 1;
    }

    /**
     * out = a * b; out may be a or b.
     */
    private static void multiply(float[] out, float[] a, float[] b) {
        // Products go to a scratch array first, because out may be the same array as a or b and
        // writing into it mid-loop would corrupt later products.
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
            }
        }
        System.arraycopy(r, 0, out, 0, 9);
    }

    private void pre(float[] m) {
        // The current matrix times m, so m acts on points first: after preTranslate(5, 0), the
        // point (0, 0) maps to wherever the old matrix sent (5, 0).
        multiply(mV, mV, m);
    }

    private void post(float[] m) {
        // m times the current matrix, so m acts on points after the existing mapping.
        multiply(mV, m, mV);
    }

    @Override
    public void setScale(float sx, float sy, float px, float py) {
        setScale(mV, sx, sy, px, py);
    }

    @Override
    public void setScale(float sx, float sy) {
        setScale(mV, sx, sy, 0, 0);
    }

    @Override
    public void setRotate(float degrees, float px, float py) {
        setRotate(mV, degrees, px, py);
    }

    @Override
    public void setRotate(float degrees) {
        setRotate(mV, degrees, 0, 0);
    }

    @Override
    public void setTranslate(float dx, float dy) {
        setTranslate(mV, dx, dy);
    }

    @Override
    public void postRotate(float degrees, float px, float py) {
        float[] m = new float[9];
        setRotate(m, degrees, px, py);
        post(m);
    }

    @Override
    public void postRotate(float degrees) {
        postRotate(degrees, 0, 0);
    }

    @Override
    public void preRotate(float degrees, float px, float py) {
        float[] m = new float[9];
        setRotate(m, degrees, px, py);
        pre(m);
    }

    @Override
    public void preRotate(float degrees) {
        preRotate(degrees, 0, 0);
    }

    @Override
    public void postTranslate(float dx, float dy) {
        float[] m = new float[9];
        setTranslate(m, dx, dy);
        post(m);
    }

    @Override
    public void preTranslate(float dx, float dy) {
        float[] m = new float[9];
        setTranslate(m, dx, dy);
        pre(m);
    }

    @Override
    public void postScale(float sx, float sy, float px, float py) {
        float[] m = new float[9];
        setScale(m, sx, sy, px, py);
        post(m);
    }

    @Override
    public void postScale(float sx, float sy) {
        postScale(sx, sy, 0, 0);
    }

    @Override
    public void preScale(float sx, float sy, float px, float py) {
        float[] m = new float[9];
        setScale(m, sx, sy, px, py);
        pre(m);
    }

    @Override
    public void preScale(float sx, float sy) {
        preScale(sx, sy, 0, 0);
    }

    @Override
    public void setConcat(IMatrix a, IMatrix b) {
        float[] va = new float[9];
        float[] vb = new float[9];
        a.getValues(va);
        b.getValues(vb);
        multiply(mV, va, vb);
    }

    @Override
    public void preConcat(IMatrix other) {
        float[] m = new float[9];
        other.getValues(m);
        pre(m);
    }

    @Override
    public void postConcat(IMatrix other) {
        float[] m = new float[9];
        other.getValues(m);
        post(m);
    }

    @Override
    public boolean invert(IMatrix inverse) {
        float[] m = mV;
        // a, b and c are the cofactors of the first row, and the determinant is expanded along
        // that row.
        float a = m[4] * m[8] - m[5] * m[7];
        float b = m[5] * m[6] - m[3] * m[8];
        float c = m[3] * m[7] - m[4] * m[6];
        float det = m[0] * a + m[1] * b + m[2] * c;
        // A zero, NaN or infinite determinant, as after setScale(0, 1), has no usable inverse;
        // inverse is then left untouched.
        if (det == 0 || Float.isNaN(det) || Float.isInfinite(det)) {
            return false;
        }
        // The adjugate (transposed cofactors) divided by the determinant.
        float[] r = new float[]{
                a / det, (m[2] * m[7] - m[1] * m[8]) / det, (m[1] * m[5] - m[2] * m[4]) / det,
                b / det, (m[0] * m[8] - m[2] * m[6]) / det, (m[2] * m[3] - m[0] * m[5]) / det,
                c / det, (m[1] * m[6] - m[0] * m[7]) / det, (m[0] * m[4] - m[1] * m[3]) / det};
        inverse.setValues(r);
        return true;
    }

    @Override
    public void mapPoints(float[] dst, int dstIndex, float[] src, int srcIndex, int pointCount) {
        float[] m = mV;
        for (int i = 0; i < pointCount; i++) {
            float x = src[srcIndex + i * 2];
            float y = src[srcIndex + i * 2 + 1];
            float w = m[6] * x + m[7] * y + m[8];
            // A zero homogeneous weight would divide by zero, so such points are mapped as if the
            // weight were 1.
            if (w == 0) {
                w = 1;
            }
            // x and y are read before either output is written, so dst may be the same array at
            // the same index as src.
            dst[dstIndex + i * 2] = (m[0] * x + m[1] * y + m[2]) / w;
            dst[dstIndex + i * 2 + 1] = (m[3] * x + m[4] * y + m[5]) / w;
        }
    }

    @Override
    public void mapPoints(float[] dst, float[] src) {
        mapPoints(dst, 0, src, 0, src.length / 2);
    }

    @Override
    public void mapPoints(float[] pts) {
        mapPoints(pts, 0, pts, 0, pts.length / 2);
    }

    @Override
    public void mapVectors(float[] dst, int dstIndex, float[] src, int srcIndex, int vectorCount) {
        float[] m = mV;
        for (int i = 0; i < vectorCount; i++) {
            float x = src[srcIndex + i * 2];
            float y = src[srcIndex + i * 2 + 1];
            // Vectors ignore translation and perspective, so (1, 0) under setTranslate(5, 5) stays
            // (1, 0).
            dst[dstIndex + i * 2] = m[0] * x + m[1] * y;
            dst[dstIndex + i * 2 + 1] = m[3] * x + m[4] * y;
        }
    }

    @Override
    public void mapVectors(float[] dst, float[] src) {
        mapVectors(dst, 0, src, 0, src.length / 2);
    }

    @Override
    public void mapVectors(float[] vectors) {
        mapVectors(vectors, 0, vectors, 0, vectors.length / 2);
    }

    /**
     * The geometric mean of the lengths of the mapped unit vectors, times the radius.
     */
    @Override
    public float mapRadius(float radius) {
        // Example: under setScale(2, 8) with radius 1, the mapped vectors have lengths 2 and 8,
        // giving sqrt(2 * 8) = 4.
        float[] v = new float[]{radius, 0, 0, radius};
        mapVectors(v);
        double d0 = Math.hypot(v[0], v[1]);
        double d1 = Math.hypot(v[2], v[3]);
        return (float) Math.sqrt(d0 * d1);
    }

    @Override
    public boolean mapRect(RectF dst, RectF src) {
        // All four corners are mapped, because under rotation or skew any corner can end up at an
        // extreme; dst receives their bounding box.
        float[] pts = new float[]{src.left, src.top, src.right, src.top, src.right, src.bottom, src.left, src.bottom};
        mapPoints(pts);
        float l = Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6]));
        float r = Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6]));
        float t = Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7]));
        float b = Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7]));
        dst.set(l, t, r, b);
        // The result tells whether dst is the exact image of src or only its bounds.
        return rectStaysRect();
    }

    @Override
    public boolean mapRect(RectF rect) {
        return mapRect(rect, rect);
    }

    @Override
    public boolean rectStaysRect() {
        // A perspective row can bend a rectangle into a general quadrilateral.
        if (mV[6] != 0 || mV[7] != 0) {
            return false;
        }
        // True either with no skew terms (scale and translate, possibly mirrored) or with no scale
        // terms, as in a 90 or 270 degree rotation where indices 0 and 4 are 0.
        return (mV[1] == 0 && mV[3] == 0) || (mV[0] == 0 && mV[4] == 0);
    }

    /**
     * Supports one to three point pairs: translation, translation with uniform scale and rotation,
     * and a full affine mapping.
     */
    @Override
    public boolean setPolyToPoly(float[] src, int srcIndex, float[] dst, int dstIndex, int pointCount) {
        // Counts outside 0..3 are refused and leave the matrix unchanged.
        if (pointCount < 0 || pointCount > 3) {
            return false;
        }
        if (pointCount == 0) {
            reset();
            return true;
        }
        if (pointCount == 1) {
            // With one pair, only the offset between the two points is needed.
            setTranslate(dst[dstIndex] - src[srcIndex], dst[dstIndex + 1] - src[srcIndex + 1]);
            return true;
        }
        if (pointCount == 2) {
            // similarity: rotation and uniform scale, then translation
            float sx = src[srcIndex + 2] - src[srcIndex], sy = src[srcIndex + 3] - src[srcIndex + 1];
            float dx = dst[dstIndex + 2] - dst[dstIndex], dy = dst[dstIndex + 3] - dst[dstIndex + 1];
            float len = sx * sx + sy * sy;
            // Coincident source points give no direction to match, so the matrix is left
            // unchanged.
            if (len == 0) {
                return false;
            }
            // a and b form the complex ratio of the dst edge to the src edge: src (0,0)-(1,0) to
            // dst (0,0)-(0,2) gives a = 0 and b = 2, which maps (1, 0) to (0, 2).
            float a = (sx * dx + sy * dy) / len;
            float b = (sx * dy - sy * dx) / len;
            setValues(new float[]{a, -b, 0, b, a, 0, 0, 0, 1});
            // The first src point is mapped through the rotation and scale, and its gap to the
            // first dst point becomes the translation.
            float[] p = new float[]{src[srcIndex], src[srcIndex + 1]};
            mapPoints(p);
            postTranslate(dst[dstIndex] - p[0], dst[dstIndex + 1] - p[1]);
            return true;
        }
        // affine from three points: both triangles as matrices, then dst * inverse(src)
        Matrix s = new Matrix(new float[]{
                src[srcIndex + 2] - src[srcIndex], src[srcIndex + 4] - src[srcIndex], src[srcIndex],
                src[srcIndex + 3] - src[srcIndex + 1], src[srcIndex + 5] - src[srcIndex + 1], src[srcIndex + 1],
                0, 0, 1});
        // The columns are the triangle's two edge vectors and its first point, so this matrix maps
        // (0,0), (1,0) and (0,1) onto the dst triangle; s does the same for src.
        Matrix d = new Matrix(new float[]{
                dst[dstIndex + 2] - dst[dstIndex], dst[dstIndex + 4] - dst[dstIndex], dst[dstIndex],
                dst[dstIndex + 3] - dst[dstIndex + 1], dst[dstIndex + 5] - dst[dstIndex + 1], dst[dstIndex + 1],
                0, 0, 1});
        Matrix inv = new Matrix();
        // Collinear or coincident source points make s singular, and the matrix is then left
        // unchanged.
        if (!s.invert(inv)) {
            return false;
        }
        // inverse(s) first takes the src triangle back to the unit triangle, and d then carries it
        // onto dst.
        setConcat(d, inv);
        return true;
    }

    @Override
    public void getValues(float[] values) {
        System.arraycopy(mV, 0, values, 0, 9);
    }

    @Override
    public void setValues(float[] src) {
        // Only the first nine values of src are read, so it must hold at least nine.
        System.arraycopy(src, 0, mV, 0, 9);
    }

    /**
     * @return the affine part as AWT transform, used by the canvas
     */
    java.awt.geom.AffineTransform toAffineTransform() {
        // AWT's constructor takes the entries in column order (m00, m10, m01, m11, m02, m12),
        // hence the interleaved indices; the perspective row is dropped.
        return new java.awt.geom.AffineTransform(mV[0], mV[3], mV[1], mV[4], mV[2], mV[5]);
    }

    @Override
    public String toString() {
        return "Matrix" + Arrays.toString(mV);
    }
}
