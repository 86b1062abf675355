package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.project.CWDocumentEditor;

/**
 * The editor of a advent calendar document.
 */
public class AdventCalendarEditor extends CWDocumentEditor<ProjectDocumentAdventCalendar> {
	public AdventCalendarEditor(ProjectDocumentAdventCalendar document) {
		super(document);
	}
}
