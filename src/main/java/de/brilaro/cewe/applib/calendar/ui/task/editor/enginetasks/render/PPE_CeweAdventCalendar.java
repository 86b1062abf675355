/*
 * Preview engine for advent calendar projects of any document type D. It builds its preview
 * entirely in PPE_CeweFirstGroup, from the render engine and the project given to the constructor.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_CeweFirstGroup;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;

/**
 * The preview of an advent calendar: its page, scaled into the requested size.
 */
public class PPE_CeweAdventCalendar<D extends ProjectDocument> extends PPE_CeweFirstGroup<D> {
    public PPE_CeweAdventCalendar(UIController<?> controller, PRE_Cewe engineRender, CWProject<D> project, AdventCalendarEditor modelEditor) {
        super(engineRender, project);
    }
}
