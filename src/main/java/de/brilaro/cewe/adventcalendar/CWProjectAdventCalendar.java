package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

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
	 */
	public void initEmpty(int articleId, String name, UtilWDYPPM.Orientation orientation) {
		if (orientation != UtilWDYPPM.Orientation.DEFAULT) {
			throw new IllegalArgumentException("only the default orientation is supported, not " + orientation);
		}
		initDocument(articleId, GroupId.Page0);
	}
}
