package de.brilaro.cewe.calendar;

import de.brilaro.cewe.project.CWDocumentEditor;

/**
 * The editor of a calendar document.
 */
public class CalendarEditor extends CWDocumentEditor<ProjectDocumentCalendar> {
	public CalendarEditor(ProjectDocumentCalendar document) {
		super(document);
	}
}
