package de.torviria.xsvg;

/**
 * One area of a layout; center and size are fractions (0 to 1) of the divided image area.
 */
public interface LayoutArea {
	enum AreaType {
		IMAGE, TEXT
	}

	AreaType getType();

	Point getCenter();

	Dimension getSize();

	/** @return the rotation in degrees */
	float getRotation();
}
