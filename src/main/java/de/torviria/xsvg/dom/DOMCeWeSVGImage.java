/*
 * Reads and writes an image element's attributes directly on the DOM and keeps no copy, so every
 * getter reflects the element's current state. File paths are resolved against the URI of the
 * document that owns the parent layer.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGUtil;
import de.torviria.xsvg.xml.XLinkAttribute;
import de.torviria.xsvg.geometry.SVGRotation;

import java.io.File;
import java.net.URI;

import org.w3c.dom.Element;

/**
 * An image element of a layer. Its file is the xlink:href resolved against the document; it
 * holds the template's image until one is set.
 */
class DOMCeWeSVGImage implements SVGImage {

	private final DOMCeWeSVGImageLayer parent;
	private final Element imageElement;

	DOMCeWeSVGImage(DOMCeWeSVGImageLayer parent, Element imageElement) {
		this.parent = parent;
		this.imageElement = imageElement;
	}

	Element getImageElement() {
		return imageElement;
	}

	@Override
	public String getContentId() {
		return DOMUtil.getAttributeString(imageElement, CeWeAttribute.CONTENT_ID);
	}

	@Override
	public File getImageFile() {
		String href = DOMUtil.getAttributeString(imageElement, XLinkAttribute.HREF);
		// Missing, empty and inline data hrefs have no file, so null is returned for them.
		if (href == null || href.isEmpty() || href.startsWith("data:")) {
			return null;
		}
		// A relative href resolves against the document: "img/a.jpg" in file:/p/page.svg becomes
		// file:/p/img/a.jpg. Non-file schemes give null.
		URI uri = parent.getParent().getDocumentURI().resolve(href);
		return "file".equals(uri.getScheme()) ? new File(uri).getAbsoluteFile() : null;
	}

	@Override
	public void setImage(File file) {
		DOMUtil.setAttributeString(imageElement, XLinkAttribute.HREF, file.getAbsoluteFile().toURI().toString());
		// Clearing the initial reference flag is what makes hasDefaultContent return false
		// afterwards.
		DOMUtil.setAttributeString(imageElement, CeWeAttribute.HAS_INITIAL_REFERENCE, "false");
	}

	@Override
	public ImageType getImageType() {
		return ImageType.fromString(DOMUtil.getAttributeString(imageElement, CeWeAttribute.IMAGE_TYPE));
	}

	@Override
	public void setImageType(ImageType type) {
		// Writes the lowercased constant name, which is the form getImageType passes to
		// fromString.
		DOMUtil.setAttributeString(imageElement, CeWeAttribute.IMAGE_TYPE, type.name().toLowerCase());
	}

	@Override
	public boolean hasDefaultContent() {
		// the template's reference is kept until an image is set
		return !"false".equalsIgnoreCase(DOMUtil.getAttributeString(imageElement, CeWeAttribute.HAS_INITIAL_REFERENCE));
	}

	@Override
	public float getRotation() {
		SVGRotation rotation = SVGUtil.readLastRotation(imageElement);
		// Only the last rotation on the element counts; none means 0.
		return rotation == null ? 0f : rotation.getAngle();
	}

	@Override
	public DOMCeWeSVGImageLayer getParent() {
		return parent;
	}
}
