package de.torviria.xsvg;

/** A point in SVG user units. */
public interface Point {
	float getX();

	float getY();
}
