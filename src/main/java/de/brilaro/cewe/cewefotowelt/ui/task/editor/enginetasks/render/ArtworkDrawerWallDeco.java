package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Group;

import java.util.List;

/**
 * The artwork of a wall decoration: the sheet of its one page, which the drawer takes from the
 * editor's document (again after update, e.g. when an undo replaced the document).
 */
public class ArtworkDrawerWallDeco extends ArtworkDrawer {
    private final WallDecoEditor mModelEditor;

    public ArtworkDrawerWallDeco(IGraphics graphics, CWResources resources, float devicePixelDensity,
                                 WallDecoEditor modelEditor) {
        super(graphics, resources, devicePixelDensity);
        mModelEditor = modelEditor;
        update();
    }

    /**
     * Shows the page of the editor's current document.
     */
    public void update() {
        List<Group> groups = mModelEditor.getGroups();
        if (!groups.isEmpty()) {
            setProjectGroup(groups.get(0).getId(), mProjectRotation);
        }
    }
}
