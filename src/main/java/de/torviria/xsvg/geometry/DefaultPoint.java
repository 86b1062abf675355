/*
 * A mutable x and y pair; translate shifts the instance in place and returns it for chaining, and
 * equality is by exact float comparison against any Point.
 */
package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Point;

import java.io.Serializable;

/** A mutable point. */
public class DefaultPoint implements Point, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private float x;
	private float y;

	public DefaultPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Narrows both doubles to float, so precision beyond float is lost.
	 */
	public DefaultPoint(double x, double y) {
		this((float) x, (float) y);
	}

	public DefaultPoint(Point point) {
		this(point.getX(), point.getY());
	}

	@Override
	public float getX() {
		return x;
	}

	@Override
	public float getY() {
		return y;
	}

	public DefaultPoint translate(double dx, double dy) {
		// The compound assignment adds in double and casts the sum back to float.
		x += dx;
		y += dy;
		return this;
	}

	@Override
	public DefaultPoint clone() {
		return new DefaultPoint(x, y);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Point && ((Point) obj).getX() == x && ((Point) obj).getY() == y;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
