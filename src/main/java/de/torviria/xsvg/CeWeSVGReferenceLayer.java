package de.torviria.xsvg;

/** A layer holding a fixed image of a price class. */
public interface CeWeSVGReferenceLayer extends CeWeSVGImageLayer {
	String getPriceClass();
}
