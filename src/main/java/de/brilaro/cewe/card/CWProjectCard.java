package de.brilaro.cewe.card;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * A greeting card project: the four sides of a folded card (outside front and back, inside front
 * and back).
 */
public class CWProjectCard extends CWProjectDocument<ProjectDocumentCard> {
	@Override
	public String getProjectModelKind() {
		return "cwcard";
	}

	@Override
	public Class<ProjectDocumentCard> getProjectModelType() {
		return ProjectDocumentCard.class;
	}

	/**
	 * Starts an empty card of the article, without a design.
	 */
	public void createEmpty(CWResources resources, int articleId, String name) {
		initDocument(articleId, GroupId.getCardGroup(0, true, false), GroupId.getCardGroup(0, false, false),
				GroupId.getCardGroup(0, false, true), GroupId.getCardGroup(0, true, true));
	}

	/**
	 * Starts a card of the article in the design.
	 */
	public void createWithDesign(CWResourcesFactory resources, int articleId, String name, Design design) {
		createEmpty(resources, articleId, name);
		getModel().get().setDesign(0, design.getId());
	}
}
