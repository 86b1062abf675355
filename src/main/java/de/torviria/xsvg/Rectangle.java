package de.torviria.xsvg;

/** An axis parallel rectangle given by its upper left point and dimension. */
public interface Rectangle {
	Point getUpperLeftPoint();

	Dimension getDimension();
}
