package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.common.AbstractSVGRectangle;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A group of a composed document that can take the content of another document. Keeps a copy of
 * that document's DOM (whose content the composed document moves into the group) and what the
 * composed document asks of the embedded one.
 */
class DocumentSlot {

	private final Element element;
	private Document document;
	private URI uri;
	private Collection<String> priceClasses = Collections.emptyList();
	private Map<String, String> templateProperties = Collections.emptyMap();
	private Set<ContentOperation> contentOperations = EnumSet.noneOf(ContentOperation.class);
	private Rectangle textBox;

	DocumentSlot(Element element) {
		this.element = element;
	}

	Element getElement() {
		return element;
	}

	boolean hasDocument() {
		return document != null;
	}

	Document getDocument() {
		return document;
	}

	/** @return a deep copy of the kept DOM */
	Document getDocumentClone() {
		return (Document) document.cloneNode(true);
	}

	URI getURI() {
		return uri;
	}

	/**
	 * Takes a copy of the document's DOM and its data, or clears the slot for null.
	 */
	void setDocument(DOMCeWeComposedSVG composed, Element slotElement, CeWeSVGDocument slotDocument) {
		if (slotDocument == null) {
			document = null;
			uri = null;
			priceClasses = Collections.emptyList();
			templateProperties = Collections.emptyMap();
			contentOperations = EnumSet.noneOf(ContentOperation.class);
			textBox = null;
			return;
		}
		document = (Document) slotDocument.getDom().cloneNode(true);
		uri = composed.getDocumentURI().resolve(slotDocument.getDocumentURI());
		priceClasses = new ArrayList<String>(slotDocument.getPriceClasses());
		templateProperties = new HashMap<String, String>(slotDocument.getTemplateProperties());
		contentOperations = EnumSet.noneOf(ContentOperation.class);
		contentOperations.addAll(slotDocument.getSupportedOperations());
		textBox = slotDocument.getBoundingBoxForText(1f);
	}

	Collection<String> getPriceClasses() {
		return priceClasses;
	}

	Map<String, String> getTemplateProperties() {
		return templateProperties;
	}

	Set<ContentOperation> getContentOperations() {
		return contentOperations;
	}

	/**
	 * @return the text box of the embedded document placed by the slot group's transform, in
	 *         pixels of the composed document times the scale
	 */
	DefaultRectangle getBoundingBoxForText(DOMCeWeComposedSVG composed, float scale) {
		AbstractSVGRectangle.TransformHandler transform;
		try {
			transform = new DOMTransformListParserFactory(element).createParser(new AbstractSVGRectangle.TransformHandler());
		} catch (CeWeSVGDocumentException e) {
			throw new IllegalStateException(e);
		}
		float x = textBox.getUpperLeftPoint().getX();
		float y = textBox.getUpperLeftPoint().getY();
		DefaultPoint a = transform.transform(x, y);
		DefaultPoint b = transform.transform(x + textBox.getDimension().getWidth(), y + textBox.getDimension().getHeight());
		DefaultPoint upperLeft = new DefaultPoint(Math.min(a.getX(), b.getX()) * scale, Math.min(a.getY(), b.getY()) * scale);
		return new DefaultRectangle(upperLeft,
			new DefaultDimension(Math.abs(b.getX() - a.getX()) * scale, Math.abs(b.getY() - a.getY()) * scale));
	}
}
