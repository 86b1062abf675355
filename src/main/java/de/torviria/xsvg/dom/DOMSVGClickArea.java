package de.torviria.xsvg.dom;

import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.SVGClickArea;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.xml.SVGUtil;

import org.w3c.dom.Element;

/** A rect element marked as click area. */
class DOMSVGClickArea implements SVGClickArea {

	private final Element element;
	private final String contentId;

	DOMSVGClickArea(DOMCeWeSVGDocument document, Element element, String contentId) {
		this.element = element;
		this.contentId = contentId;
	}

	@Override
	public String getContentId() {
		return contentId;
	}

	/** @return the rectangle in document pixels (its own coordinates) */
	@Override
	public Rectangle getBounds() {
		return new DefaultRectangle(SVGUtil.readPoint(element), SVGUtil.readDimension(element));
	}
}
