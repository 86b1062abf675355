/*
 * Lists SVG element names as TagName constants; each holds its local name, which getLocalName and
 * toString both return, and all lie in the SVG namespace.
 */
package de.torviria.xsvg.xml;

/**
 * SVG elements.
 */
public enum SVGTag implements TagName {
	CLIP_PATH("clipPath"),
	GROUP("g"),
	IMAGE("image"),
	METADATA("metadata"),
	RECTANGLE("rect"),
	TEXT("text"),
	TSPAN("tspan"),
	USE("use");

	private final String localName;

	SVGTag(String localName) {
		this.localName = localName;
	}

	@Override
	public String getNamespaceURI() {
		return NS_SVG;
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
