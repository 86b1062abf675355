package de.brilaro.cewe.postcard;

import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Address;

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
	 *
	 * @param recipient the address to print, or null for none yet
	 * @param senderName the name to sign with, or null
	 */
	public void initEmpty(int articleId, String name, Address recipient, String senderName) {
		initDocument(articleId, GroupId.Page0, GroupId.AddressSide);
	}
}
