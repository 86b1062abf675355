package com.brilaro.wdg;

/**
 * A 3x3 matrix whose values are exchanged as 9 floats, in the order given by the M* index
 * constants below.
 */
public interface IMatrix extends IWDGObject {
	/** copy state from src to the caller matrix. */
	void set(IMatrix src);

	/**
	 * @return true if the matrix is identity
	 */
	boolean isIdentity();

	/** Set the matrix to identity. */
	void reset();

	/**
	 * Set the matrix to scale by sx and sy, with a pivot point at (px, py). The
	 * pivot point is the coordinate that should remain unchanged by the
	 * specified transformation. This operation is equivalent to calling:
	 * <blockquote><pre>
	 * matrix.setScale(sx, sy);
	 * matrix.postTranslate(px * (1 - sx), py * (1 - sy));
	 * </pre></blockquote>
	 */
	void setScale(float sx, float sy, float px, float py);

	/**
	 * Set the matrix to scale by sx and sy.
	 */
	void setScale(float sx, float sy);

	/**
	 * Set the matrix to translate by dx and dy.
	 */
	void setTranslate(float dx, float dy);

	/**
	 * Set the matrix to rotate by the specified number of degrees, with a pivot
	 * point at (px, py). The pivot point is the coordinate that should remain
	 * unchanged by the specified transformation.
	 */
	void setRotate(float degrees, float px, float py);

	/**
	 * Set the matrix to rotate about (0,0) by the specified number of degrees.
	 */
	void setRotate(float degrees);

	/**
	 * Map the vector given by {@code src} into the matrix, setting {@code dst}
	 * to the vector result. The result vector will be homogenized from 3D to 2D
	 * if the matrix includes perspective.
	 *
	 * @param src  The vector to map
	 * @param dst  The vector that receives the src vector transformed by the matrix
	 */
	void mapVectors(float[] dst, float[] src);

	/**
	 * Map the vector given by {@code (src[srcIndex], src[srcIndex+1])} into the
	 * matrix, setting {@code (dst[dstIndex], dst[dstIndex+1])} to the vector
	 * result. The result vector will be homogenized from 3D to 2D if the matrix
	 * includes perspective.
	 *
	 * @param dst       The {@code float[]} to receive the mapped vectors
	 * @param dstIndex  The first index of the receiver array
	 * @param src       The vector array to be transformed by the matrix
	 * @param srcIndex  The first index of the vector array to transform
	 * @param vectorCount The number of vectors in the array to copy
	 */
	void mapVectors(float[] dst, int dstIndex, float[] src, int srcIndex,
					int vectorCount);

	/**
	 * Map the vectors in the given array through the matrix, writing the
	 * results back into the same array.
	 *
	 * @param vectors  float[] array to transform into
	 */
	void mapVectors(float[] vectors);

	/**
	 * Return the mean radius of a circle after it has been mapped by the
	 * matrix. NOTE: in perspective this value assumes the circle has its center
	 * at the origin.
	 */
	float mapRadius(float radius);

	/**
	 * Returns the matrix values as a float array.
	 *
	 * @param values target array of 9 elements
	 */
	void getValues(float[] values);

	/**
	 * Postconcats the matrix with the specified rotation. M' = R(degrees,
	 * pivotX, pivotY) * M
	 */
	void postRotate(float degrees, float px, float py);

	/**
	 * Without a pivot, the rotation is about (0,0) and is applied after the current mapping.
	 */
	void postRotate(float degrees);

	/**
	 * Returns true if rect was meaningfully updated, false if it remains
	 * unchanged.
	 *
	 * @param dst  Return the transformed rectangle.
	 * @param src  The rectangle to transform.
	 */
	boolean mapRect(RectF dst, RectF src);

	/**
	 * Transform the rectangle by the matrix, updating it in place.
	 *
	 * @param rect The rectangle to transform.
	 */
	boolean mapRect(RectF rect);

	/**
	 * @return true if the matrix maps rectangles to rectangles, i.e. if the
	 * matrix preserves axis alignment.
	 */
	boolean rectStaysRect();

	/**
	 * Set the matrix such that the specified src points would map to the
	 * specified dst points. The "points" are represented as an array of length
	 * 2*pointCount, where the even indices are the X component of the point,
	 * and the odd indices are the Y component of that point.
	 *
	 * @return true if the matrix was set to the specified transformation
	 */
	boolean setPolyToPoly(float[] src, int srcIndex, float[] dst,
						  int dstIndex, int pointCount);

	/**
	 * Set the inverse of this matrix to inverse. If this matrix cannot be
	 * inverted, ignore inverse and return false, else return true.
	 */
	boolean invert(IMatrix inverse);

	/**
	 * With M a scale by 2, postTranslate(1,0) maps x=0 to 1, because the scale runs first and the
	 * translation after it.
	 */
	void postTranslate(float dx, float dy);

	/**
	 * Preconcats the matrix with the specified rotation. M' = M * R(degrees,
	 * pivotX, pivotY)
	 */
	void preRotate(float degrees, float px, float py);

	void preRotate(float degrees);

	/**
	 * Postconcats the matrix with the specified scale. M' = S(sx, sy, px, py)
	 * * M
	 */
	void postScale(float sx, float sy, float px, float py);

	/**
	 * Without a pivot, scaling is about (0,0). With a pivot, for example sx=2 about px=10, x=10
	 * stays at 10 and x=15 becomes 20.
	 */
	void postScale(float sx, float sy);

	/**
	 * preScale multiplies on the right (M' = M * S), so the scale acts on points before the
	 * existing mapping.
	 */
	void preScale(float sx, float sy, float px, float py);

	void preScale(float sx, float sy);

	/**
	 * With M a scale by 2, preTranslate(1,0) maps x=0 to 2, because the translation runs first and
	 * the scale after it.
	 */
	void preTranslate(float dx, float dy);

	/**
	 * Set the matrix to the concatenation of the two specified matrices,
	 * returning true if the the result can be represented. Either of the two
	 * matrices may also be the target matrix. this = a * b However, these
	 * matrices may map differently depending on the order in which they are
	 * applied. The resulting matrix's mapping will be mathematically consistent
	 * with doing first B and then A.
	 */
	void setConcat(IMatrix a, IMatrix b);

	/**
	 * Preconcats the matrix with the specified matrix. M' = M * other
	 */
	void preConcat(IMatrix other);

	/**
	 * Post-concats the matrix with the specified matrix. M' = other * M
	 */
	void postConcat(IMatrix other);

	/**
	 * Map the src points through the matrix, returning the transformed points
	 * into dst. dst[] may be the same as src[], so long as their lengths are
	 * equal. src.length must be <= dst.length.
	 *
	 * @param dst Results are written into this array
	 * @param src The original points to be transformed
	 */
	void mapPoints(float[] dst, float[] src);

	void mapPoints(float[] pts);

	/**
	 * Map the src points through the matrix, returning the transformed points
	 * into dst. dst[] may be the same as src[], so long as their lengths are
	 * equal. srcIndex + length must be <= src.length. dstIndex + length must be
	 * <= dst.length
	 *
	 */
	void mapPoints(float[] dst, int dstIndex, float[] src, int srcIndex,
				   int pointCount);

	/**
	 * set the matrix to the scale, skew, translate and projection as specified
	 * by the float[]
	 */
	void setValues(float[] src);

	// row | col
	int MSCALE_X = 0;
	int MSKEW_X = 1;
	/**
	 * An index is row*3+col. Translation sits in column 2, so for an affine matrix x' = v[0]*x +
	 * v[1]*y + v[2].
	 */
	int MTRANS_X = 2;
	int MSKEW_Y = 3;
	int MSCALE_Y = 4;
	int MTRANS_Y = 5;
	/**
	 * Indices 6..8 form the perspective row. An affine matrix holds 0, 0, 1 there.
	 */
	int MPERSP_0 = 6;
	int MPERSP_1 = 7;
	int MPERSP_2 = 8;
}
