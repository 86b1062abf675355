/*
 * Names the attributes of the xsvg namespace, pairing each constant with its local name so DOM
 * helpers can look attributes up and set them namespace aware.
 */
package de.torviria.xsvg.xml;

/**
 * Attributes of the xsvg template namespace.
 */
public enum CeWeAttribute implements TagName {
	CLICK("click"),
	CONTENT_ID("contentid"),
	CUSTOM_FILL("customfill"),
	DISABLED("disabled"),
	EMBEDID("embedid"),
	HAS_INITIAL_REFERENCE("hasinitialreference"),
	HIRESREF("hiresref"),
	IMAGE_ID("imageid"),
	IMAGE_OVERLAY("imageoverlay"),
	IMAGE_TYPE("imagetype"),
	IS_DEFAULT("isdefault"),
	LAYERTYPE("layertype"),
	LAYER_FOR_NEW_TEXT("layerfornewtext"),
	LAYOUT_SUPPORT("layoutsupport"),
	LOCKED("locked"),
	NEW_IMAGE("newimage"),
	NEW_TEXT("newtext"),
	PREVIEWREF("previewref"),
	PROPERTIES("properties"),
	RENDER_RESOLUTION("renderresolution"),
	ROTATION_OF_CONTENT("rotationofcontent"),
	SVG_RESOLUTION("svgresolution"),
	SYNTHETIC_CONTENT_ID("syntheticcontentid"),
	VIDEO_FRAMES("videoframes"),
	VIDEO_QRCODE("videoqrcode");

	private final String localName;

	CeWeAttribute(String localName) {
		this.localName = localName;
	}

	@Override
	public String getNamespaceURI() {
		// Every constant shares the xsvg namespace; only the local name differs.
		return NS_XSVG;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	/**
	 * Returns the bare local name, without prefix or namespace, so a constant can stand in string
	 * concatenation.
	 */
	@Override
	public String toString() {
		return localName;
	}
}
