package com.brilaro.wdg;

/**
 * Supported image flip types. In combination with a rotation this allows to
 * express each dihedral transformation in 2D.
 */
public enum ImageFlip {
	/**
	 * No flipping.
	 */
	None,

	/**
	 * Invert over y axis.
	 */
	Horizontal,

	/**
	 * Invert over x axis, aka invert y-coordinates.
	 */
	Vertical;
}
