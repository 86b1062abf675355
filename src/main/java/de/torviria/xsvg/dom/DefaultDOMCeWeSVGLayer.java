/*
 * Binds the generic layer to its DOM group element and derives the layer type from that element.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.common.DefaultCeWeSVGLayer;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import org.w3c.dom.Element;

/** A layer of a DOM document; its type is read from the group's layer type. */
class DefaultDOMCeWeSVGLayer extends DefaultCeWeSVGLayer<DOMCeWeSVGDocument> implements DOMCeWeSVGLayer {

	private final Element layerElement;

	DefaultDOMCeWeSVGLayer(DOMCeWeSVGDocument parent, Element layerElement) {
		// The type is read once here, so later changes to the group's layer type attribute do not
		// change getType.
		super(parent, CeWeSVGLayer.Type.fromString(DOMUtil.getAttributeString(layerElement, CeWeAttribute.LAYERTYPE)));
		this.layerElement = layerElement;
	}

	@Override
	public Element getLayerElement() {
		return layerElement;
	}

	@Override
	public DefaultDOMCeWeSVGLayer clone() {
		// The clone shares the same group element.
		return (DefaultDOMCeWeSVGLayer) super.clone();
	}
}
