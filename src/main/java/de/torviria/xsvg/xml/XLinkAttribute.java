/*
 * Lists XLink attribute names as TagName constants in the XLink namespace; each holds its local
 * name, which getLocalName and toString return.
 */
package de.torviria.xsvg.xml;

/**
 * XLink attributes.
 */
public enum XLinkAttribute implements TagName {
	ACTUATE("actuate"),
	HREF("href"),
	SHOW("show"),
	TYPE("type");

	private final String localName;

	XLinkAttribute(String localName) {
		this.localName = localName;
	}

	@Override
	public String getNamespaceURI() {
		return NS_XLINK;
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
