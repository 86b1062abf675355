package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGImageLayer;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import org.w3c.dom.Element;

/** A transfer layer: a group with one exchangeable image. */
class DOMCeWeSVGImageLayer extends DefaultDOMCeWeSVGLayer implements CeWeSVGImageLayer {

	private DOMCeWeSVGImage image;

	DOMCeWeSVGImageLayer(DOMCeWeSVGDocument parent, Element layerElement, Element imageElement) throws CeWeSVGDocumentException {
		super(parent, layerElement);
		this.image = new DOMCeWeSVGImage(this, imageElement);
	}

	@Override
	public DOMCeWeSVGImage getImage() {
		return image;
	}

	/** @return true if the image element allows dividing it by a layout */
	boolean supportsLayouts() {
		return Boolean.parseBoolean(DOMUtil.getAttributeString(image.getImageElement(), CeWeAttribute.LAYOUT_SUPPORT));
	}

	@Override
	public DOMCeWeSVGImageLayer clone() {
		DOMCeWeSVGImageLayer that = (DOMCeWeSVGImageLayer) super.clone();
		that.image = new DOMCeWeSVGImage(that, image.getImageElement());
		return that;
	}
}
