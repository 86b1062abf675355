package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.common.AbstractSVGRectangle;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.TransformListParser;

import org.w3c.dom.Element;

/**
 * Parses the transform attribute of an element with Batik's transform list parser.
 */
public class DOMTransformListParserFactory {

	private final Element element;

	public DOMTransformListParserFactory(Element element) {
		this.element = element;
	}

	/**
	 * Feeds the element's transform list (none is the identity) into the handler.
	 *
	 * @return the handler
	 * @throws CeWeSVGDocumentException if the transform list is malformed
	 */
	public AbstractSVGRectangle.TransformHandler createParser(AbstractSVGRectangle.TransformHandler handler) throws CeWeSVGDocumentException {
		String transform = DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM);
		if (transform == null || transform.trim().isEmpty()) {
			return handler;
		}
		TransformListParser parser = new TransformListParser();
		parser.setTransformListHandler(handler);
		try {
			parser.parse(transform);
		} catch (ParseException e) {
			throw new CeWeSVGDocumentException("malformed transform \"" + transform + "\"", e);
		}
		return handler;
	}
}
