package de.torviria.xsvg;

/** A layer holding one image. */
public interface CeWeSVGImageLayer extends CeWeSVGLayer {
	SVGImage getImage();
}
