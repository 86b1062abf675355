package de.brilaro.cewe.postcard;

import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.xtci.EntityNotFoundException;

/**
 * A postcard project: a picture side and the address side.
 */
public class CWProjectPostcard extends CWProjectDocument<ProjectDocument> {
	@Override
	public String getProjectModelKind() {
		return "cwpostcard";
	}

	@Override
	public Class<ProjectDocument> getProjectModelType() {
		return ProjectDocument.class;
	}

	/**
	 * Starts an empty postcard of the article.
	 * Its sides have the planes of the article's construction manual; its picture side has the article's first layout.
	 *
	 * @param recipient not used yet: the address side gets no layout, so it has no address area to hold one
	 * @param senderName not used yet, for the same reason
	 * @throws EntityNotFoundException if the product data has no construction manual for the article
	 */
	public void initEmpty(int articleId, String name, Address recipient, String senderName) throws EntityNotFoundException {
		applyFirstLayout(getCWResources(), initDocument(getCWResources(), articleId, GroupId.Page0, GroupId.AddressSide), GroupId.Page0);
	}
}
