package de.brilaro.html;

/**
 * Units of lengths in rich text.
 */
public enum Unit {
	POINT, PIXEL, MILLIMETER
}
