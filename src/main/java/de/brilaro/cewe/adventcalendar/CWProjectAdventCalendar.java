package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

/**
 * An advent calendar project.
 */
public class CWProjectAdventCalendar extends CWProjectDocument<ProjectDocumentAdventCalendar> {
	@Override
	public String getProjectModelKind() {
		return "cwadventcalendar";
	}

	@Override
	public Class<ProjectDocumentAdventCalendar> getProjectModelType() {
		return ProjectDocumentAdventCalendar.class;
	}

	/**
	 * Starts an empty advent calendar of the article, with one page in the article's own orientation (the
	 * only one made so far).
	 *
	 * Its page has the planes of the article's construction manual and the article's first layout.
	 *
	 * @throws EntityNotFoundException if the product data has no construction manual for the article
	 */
	public void initEmpty(int articleId, String name, UtilWDYPPM.Orientation orientation) throws EntityNotFoundException {
		if (orientation != UtilWDYPPM.Orientation.DEFAULT) {
			throw new IllegalArgumentException("only the default orientation is supported, not " + orientation);
		}
		applyFirstLayout(getCWResources(), initDocument(getCWResources(), articleId, GroupId.Page0), GroupId.Page0);
	}
}
