package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.Rectangle;

import java.io.Serializable;

/** A rectangle of a copied upper left point and dimension. */
public class DefaultRectangle implements Rectangle, Serializable {
	private static final long serialVersionUID = 1L;

	private final DefaultPoint upperLeft;
	private final DefaultDimension dimension;

	public DefaultRectangle(Point upperLeft, Dimension dimension) {
		this.upperLeft = new DefaultPoint(upperLeft);
		this.dimension = new DefaultDimension(dimension);
	}

	@Override
	public DefaultPoint getUpperLeftPoint() {
		return upperLeft;
	}

	@Override
	public DefaultDimension getDimension() {
		return dimension;
	}

	/** @return true if the point lies inside or on the border */
	public boolean contains(Point point) {
		return point.getX() >= upperLeft.getX() && point.getX() <= upperLeft.getX() + dimension.getWidth()
			&& point.getY() >= upperLeft.getY() && point.getY() <= upperLeft.getY() + dimension.getHeight();
	}

	@Override
	public String toString() {
		return upperLeft + " " + dimension;
	}
}
