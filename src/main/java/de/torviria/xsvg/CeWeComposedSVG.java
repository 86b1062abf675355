package de.torviria.xsvg;

import java.util.Map;
import java.util.Set;

/**
 * A document made of a master document and slots, each of which may embed another document.
 */
public interface CeWeComposedSVG extends CeWeSVGDocument {

	@Override
	CeWeComposedSVG clone();

	@Override
	CeWeComposedSVG deepCopy();

	int getSlotCount();

	Set<String> getSlotIDs();

	CeWeSVGDocument getSlotDocument(String slotID) throws CeWeSVGDocumentException;

	void setSlotDocument(String slotID, CeWeSVGDocument document, boolean isMainDocument) throws CeWeSVGDocumentException;

	void removeSlotDocument(String slotID) throws CeWeSVGDocumentException;

	Map<String, CeWeSVGDocument> getEmbeddedDocuments() throws CeWeSVGDocumentException;

	Rectangle getBoundingBoxForText(String slotID, float trimmingMargin);
}
