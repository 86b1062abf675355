package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Point;

import java.io.Serializable;

/** An SVG rotate(angle cx cy) transform: an angle in degrees around a center. */
public class SVGRotation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final float angle;
	private final DefaultPoint center;

	public SVGRotation(float angle, Point center) {
		this.angle = angle;
		this.center = new DefaultPoint(center);
	}

	public float getAngle() {
		return angle;
	}

	public DefaultPoint getCenter() {
		return center;
	}

	@Override
	public String toString() {
		return "rotate(" + angle + " " + center.getX() + " " + center.getY() + ")";
	}
}
