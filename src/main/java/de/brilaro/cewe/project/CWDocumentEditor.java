package de.brilaro.cewe.project;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.List;

/**
 * The editor of a product's document: the product's rules over the document the editor works on.
 */
public class CWDocumentEditor<D extends ProjectDocument> {
	private D mDocument;

	public CWDocumentEditor(D document) {
		mDocument = document;
	}

	public D getDocument() {
		return mDocument;
	}

	/**
	 * Makes the editor work on the document (e.g. after an undo replaced it).
	 */
	public void setModel(D document) {
		mDocument = document;
	}

	/**
	 * The pages of the document, in page order.
	 */
	public List<Group> getGroups() {
		return mDocument.getGroups();
	}
}
