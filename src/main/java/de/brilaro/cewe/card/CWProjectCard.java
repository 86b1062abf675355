package de.brilaro.cewe.card;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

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
	 * Starts an empty card of the article, without a design. Every side has the format of the
	 * article's construction manual: its planes are the document's common planes.
	 *
	 * @throws EntityNotFoundException if the product data has no construction manual for the article
	 */
	public void createEmpty(CWResources resources, int articleId, String name) throws EntityNotFoundException {
		initDocument(resources, articleId, GroupId.getCardGroup(0, true, false), GroupId.getCardGroup(0, false, false),
				GroupId.getCardGroup(0, false, true), GroupId.getCardGroup(0, true, true));
	}

	/**
	 * Starts a card of the article in the design: its sides get the design's areas (the design's
	 * content must be on the device).
	 */
	public void createWithDesign(CWResourcesFactory resources, int articleId, String name, Design design)
			throws EntityNotFoundException {
		createEmpty(resources, articleId, name);
		getModel().get().setDesign(0, design.getId());
		design.applyToPPM(resources, getModel().get(), new GroupId[]{GroupId.Exterior_Front0, GroupId.Interior_Front0,
				GroupId.Interior_Back0, GroupId.Exterior_Back0}, getData());
	}
}
