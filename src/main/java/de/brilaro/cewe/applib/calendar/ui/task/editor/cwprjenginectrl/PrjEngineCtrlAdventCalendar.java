/*
 * Wires the advent calendar versions of the edit, touch, render and preview engines into the
 * shared project engine controller. The same AdventCalendarEditor given to the constructor is
 * passed to the edit engine, the artwork drawer and the preview engine. It also supplies the group
 * order, and it is reset to the project's model after undo and redo. The edit engine is built on
 * the first request and then cached. Because of that, resizeContentIfNeeded and
 * computeAreaPositions do nothing until it exists. Moving or removing groups is rejected.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit.PEE_CeweAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.ArtworkDrawerAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_CeweAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.touch.PTE_CeweAdventCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class PrjEngineCtrlAdventCalendar extends AbsPrjEngineCtrl<ProjectDocumentAdventCalendar> {

    private AdventCalendarEditor mModelEditor;

    // The edit engine is created once and reused.
    private PEE_CeweAdventCalendar projectEditEngine;

    public PrjEngineCtrlAdventCalendar(UIController controller,
            ImageController imageController,
            CWProject<ProjectDocumentAdventCalendar> project,
            AdventCalendarEditor adventCalendarEditor) {
        super(controller, controller.getGraphicsForEngines(), project, imageController,
                adventCalendarEditor);
        // The editor field is assigned before initEngines runs, so it is already set for anything
        // initEngines triggers.
        mModelEditor = adventCalendarEditor;
        initEngines();
    }

    /**
     * Only the first call builds the engine. On later calls the pageIndex, zoom and snapController
     * arguments are ignored and the cached instance is returned.
     */
    @Override protected PEE_Cewe createProjectEditEngine(UIController controller,
            ImageController imageController, int pageIndex, float zoom,
            SnapController snapController) {
        if (projectEditEngine == null) {
            projectEditEngine = new PEE_CeweAdventCalendar(controller, imageController, pageIndex,
                    zoom, mAreaHelper, mModelEditor, snapController,
                    mImagePreviewsCallbacks);
        }
        return projectEditEngine;
    }

    /**
     * A new drawer is created on each call with the given scale. Its resource factory comes from
     * the CWMResources module of the controller.
     */
    @Override protected IArtworkDrawer createArtworkDrawer(float scale) {
        return new ArtworkDrawerAdventCalendar(mGraphics,
                mController.getCEWE().getModule(CWMResources.class).getFactory(),
                scale, mModelEditor);
    }

    @Override protected PTE_Cewe createProjectTouchEngine(Context context,
            ImageController imageController, int pageIndex, float zoom,
            SnapController snapController) {
        return new PTE_CeweAdventCalendar(context, pageIndex, zoom, mAreaHelper, snapController,
                mImagePreviewsCallbacks);
    }

    @Override protected IProductPreviewEngine createProductPreviewEngine(UIController controller,
            PRE_Cewe projectRenderEngine,
            CWProject<ProjectDocumentAdventCalendar> prj) {
        return new PPE_CeweAdventCalendar<>(controller, projectRenderEngine, prj, mModelEditor);
    }

    /**
     * Always throws. Groups keep their fixed positions in this product, and a caller must not rely
     * on a move succeeding.
     */
    @Override
    public void movePrjGrp(GroupId id, GroupId groupId) {
        throw new RuntimeException("PosterGroups can't be moved!");
    }

    @Override
    public void removePrjGrp(GroupId id) {
        throw new RuntimeException("PosterGroups can't be removed!");
    }

    /**
     * The order comes straight from the editor's group list, not from the project's own ordering.
     */
    @Override
    protected List<Group> getGroupsOrdered() {
        return mModelEditor.getGroups();
    }

    /**
     * The final true argument is passed through unchanged to the edit engine's resize.
     */
    public void resizeContentIfNeeded(float width, float height) {
        if (projectEditEngine != null) {
             projectEditEngine.resizeContentIfNeeded(width,height, true);
        }
    }

    /**
     * Matrices are saved straight after the positions are recomputed, so the stored state matches
     * the new layout. The call does nothing if no edit engine has been created yet.
     */
    public void computeAreaPositions(float width, float height) {
        if (projectEditEngine != null) {
            projectEditEngine.computeAreaPositions(width, height);
            projectEditEngine.saveMatrices();
        }
    }

    @Override
    protected void onRedone() {
        super.onRedone();
        // Keep the editor in sync with the project's model after the redo.
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onUndone() {
        super.onUndone();
        // Keep the editor in sync with the project's model after the undo.
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override public boolean shouldShowStoryboardHints() {
        return false;
    }
}
