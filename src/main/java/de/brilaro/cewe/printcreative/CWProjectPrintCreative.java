package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
	 * The articles (print heights) of the prints, each once, in page order.
	 */
	@Override
	public List<Integer> getArticleIds() {
		Set<Integer> ids = new LinkedHashSet<>();
		if (getModel().isPresent()) {
			ProjectDocumentCreativePrint doc = getModel().get();
			for (Group g : doc.getGroups()) {
				if (doc.getPageArticleId(g.getId()) > 0) {
					ids.add(doc.getPageArticleId(g.getId()));
				}
			}
		}
		return new ArrayList<>(ids);
	}

	/**
	 * Starts creative prints with one empty print; the article of each print is chosen in the
	 * editor.
	 */
	public void initEmpty(String name) {
		initDocument(0, GroupId.Page0);
	}
}
