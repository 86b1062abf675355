package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGLayer;

import org.w3c.dom.Element;

/** A layer of a DOM document: a group element with a layer type. */
public interface DOMCeWeSVGLayer extends CeWeSVGLayer {
	Element getLayerElement();

	@Override
	DOMCeWeSVGDocument getParent();
}
