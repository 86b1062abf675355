package de.brilaro.core.math;

/**
 * A 3x3 matrix (row major) for 2D transforms of points.
 */
public class Matrix3f {
	private final float[] mValues;

	/**
	 * The identity.
	 */
	public Matrix3f() {
		this(1, 0, 0, 0, 1, 0, 0, 0, 1);
	}

	public Matrix3f(float... rowMajor) {
		if (rowMajor.length != 9) {
			throw new IllegalArgumentException("9 values expected");
		}
		mValues = rowMajor.clone();
	}

	/**
	 * Transforms the points (x0, y0, x1, y1, ...) in place.
	 */
	public void mapPoints(float[] pts) {
		float[] m = mValues;
		for (int i = 0; i + 1 < pts.length; i += 2) {
			float x = pts[i];
			float y = pts[i + 1];
			float w = m[6] * x + m[7] * y + m[8];
			if (w == 0) {
				w = 1;
			}
			pts[i] = (m[0] * x + m[1] * y + m[2]) / w;
			pts[i + 1] = (m[3] * x + m[4] * y + m[5]) / w;
		}
	}
}
