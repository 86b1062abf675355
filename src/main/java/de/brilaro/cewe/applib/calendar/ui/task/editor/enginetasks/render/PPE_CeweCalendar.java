package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_CeweFirstGroup;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;

/**
 * The preview of a calendar project: its first page (the cover where there is one), scaled into
 * the requested size.
 */
public class PPE_CeweCalendar extends PPE_CeweFirstGroup<ProjectDocumentCalendar> {
    public PPE_CeweCalendar(PRE_Cewe engineRender, CWProject<ProjectDocumentCalendar> project) {
        super(engineRender, project);
    }
}
