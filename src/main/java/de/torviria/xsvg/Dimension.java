package de.torviria.xsvg;

/** A width and height in SVG user units. */
public interface Dimension {
	float getWidth();

	float getHeight();
}
