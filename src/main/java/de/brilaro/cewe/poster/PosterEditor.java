package de.brilaro.cewe.poster;

import de.brilaro.cewe.project.CWDocumentEditor;

/**
 * The editor of a poster document.
 */
public class PosterEditor extends CWDocumentEditor<ProjectDocumentPoster> {
	public PosterEditor(ProjectDocumentPoster document) {
		super(document);
	}
}
