/*
 * Holds a rectangle as four public, mutable int edges and derives its size from them.
 */
package de.brilaro.core.graphics;

/**
 * A rectangle with int edges.
 */
public class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int width() {
		// Negative when right lies left of left, e.g. left 10, right 4 gives -6.
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	@Override
	public String toString() {
		return "Rect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
	}
}
