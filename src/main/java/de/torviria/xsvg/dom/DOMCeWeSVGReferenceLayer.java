package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGReferenceLayer;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.XLinkAttribute;

import org.w3c.dom.Element;

/**
 * A reference layer: a fixed image of a price class, with a preview and a high resolution
 * reference to switch between.
 */
class DOMCeWeSVGReferenceLayer extends DOMCeWeSVGImageLayer implements CeWeSVGReferenceLayer {

	DOMCeWeSVGReferenceLayer(DOMCeWeSVGDocument parent, Element layerElement, Element imageElement) throws CeWeSVGDocumentException {
		super(parent, layerElement, imageElement);
	}

	/** @return the price class the image stands for: its content id */
	@Override
	public String getPriceClass() {
		return getImage().getContentId();
	}

	void useHiResImage() {
		useReference(CeWeAttribute.HIRESREF);
	}

	void usePreviewImage() {
		useReference(CeWeAttribute.PREVIEWREF);
	}

	private void useReference(CeWeAttribute reference) {
		Element imageElement = getImage().getImageElement();
		String href = DOMUtil.getAttributeString(imageElement, reference);
		if (href != null && !href.isEmpty()) {
			DOMUtil.setAttributeString(imageElement, XLinkAttribute.HREF, href);
		}
	}
}
