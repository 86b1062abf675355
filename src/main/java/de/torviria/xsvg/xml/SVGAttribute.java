/*
 * Lists SVG attribute names as TagName constants; each holds its local name, which getLocalName
 * and toString both return.
 */
package de.torviria.xsvg.xml;

/**
 * SVG attributes without namespace.
 */
public enum SVGAttribute implements TagName {
	CLIP_PATH("clip-path"),
	FILL("fill"),
	HEIGHT("height"),
	ID("id"),
	PRESERVE_ASPECT_RATIO("preserveAspectRatio"),
	STYLE("style"),
	TRANSFORM("transform"),
	VIEWBOX("viewBox"),
	WIDTH("width"),
	X("x"),
	Y("y");

	private final String localName;

	SVGAttribute(String localName) {
		this.localName = localName;
	}

	@Override
	public String getNamespaceURI() {
		// Null marks an attribute without namespace, as the TagName contract allows for these
		// plain SVG attributes.
		return null;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	@Override
	public String toString() {
		return localName;
	}
}
