package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * The document of an advent calendar: its front with the doors.
 */
public class ProjectDocumentAdventCalendar extends ProjectDocument {
}
