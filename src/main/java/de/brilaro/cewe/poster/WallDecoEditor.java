package de.brilaro.cewe.poster;

import de.brilaro.cewe.project.CWDocumentEditor;

/**
 * The editor of a wall decoration document.
 */
public class WallDecoEditor extends CWDocumentEditor<ProjectDocumentWallDeco> {
	public WallDecoEditor(ProjectDocumentWallDeco document) {
		super(document);
	}
}
