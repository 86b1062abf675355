/*
 * Holds a rectangle as four public, mutable float edges that set can change all at once; its size
 * is derived from the edges.
 */
package de.brilaro.core.graphics;

/**
 * A rectangle with float edges.
 */
public class RectF {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public RectF() {
	}

	public RectF(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void set(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public float width() {
		// Edges are not normalised, so left 2.5, right 1.0 gives width -1.5.
		return right - left;
	}

	public float height() {
		return bottom - top;
	}

	@Override
	public String toString() {
		return "RectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
	}
}
