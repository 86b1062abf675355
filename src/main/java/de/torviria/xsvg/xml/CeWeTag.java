/*
 * Names the elements of the xsvg namespace, each constant carrying the local name used for
 * namespace aware lookups and creation.
 */
package de.torviria.xsvg.xml;

/**
 * Elements of the xsvg template namespace.
 */
public enum CeWeTag implements TagName {
	CATEGORY("category"),
	DESIGN_ELEMENT_ID("designelementid"),
	DESIGN_ID("designid"),
	INITIAL_TEXT("initialtext"),
	MULTIPAGE("multipage"),
	PAGE("page"),
	PRODUCT("product"),
	REF_CONTENT_ID("refcontentid"),
	REF_SUBCLASS1("refsubclass1"),
	REF_SUBCLASS2("refsubclass2"),
	SUBCATEGORY("subcategory"),
	TEMPLATE("template"),
	TEMPLATE_ID("templateid"),
	TEXTAREA("textarea"),
	THUMBNAIL("thumbnail");

	private final String localName;

	CeWeTag(String localName) {
		this.localName = localName;
	}

	@Override
	public String getNamespaceURI() {
		// All constants share the xsvg namespace.
		return NS_XSVG;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	/**
	 * Gives the bare local name, not a prefixed or namespaced form.
	 */
	@Override
	public String toString() {
		return localName;
	}
}
