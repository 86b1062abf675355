/*
 * A mutable width and height pair whose scale and rotate change the instance in place and return
 * it, so calls can be chained, while clone gives an independent copy. Equality is by exact float
 * comparison against any Dimension implementation.
 */
package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.ViewportRotation;

import java.io.Serializable;

/** A mutable dimension. */
public class DefaultDimension implements Dimension, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private float width;
	private float height;

	public DefaultDimension(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public DefaultDimension(Dimension dimension) {
		this(dimension.getWidth(), dimension.getHeight());
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public float getHeight() {
		return height;
	}

	/**
	 * Math.round on a float rounds half up, so 2.5 gives 3 and -2.5 gives -2.
	 */
	public int getRoundedWidth() {
		return Math.round(width);
	}

	public int getRoundedHeight() {
		return Math.round(height);
	}

	/**
	 * The compound assignment narrows the double product back to float.
	 */
	public DefaultDimension scale(double factor) {
		width *= factor;
		height *= factor;
		return this;
	}

	/** Swaps width and height for a quarter turn. */
	public DefaultDimension rotate(ViewportRotation rotation) {
		// A null rotation leaves the size unchanged.
		if (rotation != null && rotation.isDimensionSwapping()) {
			float w = width;
			width = height;
			height = w;
		}
		return this;
	}

	@Override
	public DefaultDimension clone() {
		return new DefaultDimension(width, height);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Dimension && ((Dimension) obj).getWidth() == width && ((Dimension) obj).getHeight() == height;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
