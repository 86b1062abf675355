package de.brilaro.cewe.prints.model;

/**
 * How a print is turned; AUTO follows the photo.
 */
public enum PrintOrientation {
	AUTO, PORTRAIT, LANDSCAPE
}
