package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * A project of creative prints.
 */
public class CWProjectPrintCreative extends CWProjectDocument<ProjectDocumentCreativePrint> {
	@Override
	public String getProjectModelKind() {
		return "cwprintcreative";
	}

	@Override
	public Class<ProjectDocumentCreativePrint> getProjectModelType() {
		return ProjectDocumentCreativePrint.class;
	}

	/**
	 * Starts creative prints with one empty print; the article of each print is chosen in the
	 * editor.
	 */
	public void initEmpty(String name) {
		initDocument(0, GroupId.Page0);
	}
}
