package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Group;

import java.util.List;

/**
 * The artwork of an advent calendar: the sheet of its front, the page of the editor's document.
 */
public class ArtworkDrawerAdventCalendar extends ArtworkDrawer {
    public ArtworkDrawerAdventCalendar(IGraphics graphics, CWResources resources, float devicePixelDensity,
                                       AdventCalendarEditor modelEditor) {
        super(graphics, resources, devicePixelDensity);
        List<Group> groups = modelEditor.getGroups();
        if (!groups.isEmpty()) {
            setProjectGroup(groups.get(0).getId(), 0);
        }
    }
}
