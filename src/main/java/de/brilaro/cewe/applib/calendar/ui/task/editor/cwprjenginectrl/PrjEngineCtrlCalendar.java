/*
 * Creates the engines of the calendar editor around one CalendarEditor. The edit engine gets that
 * editor, the preview engine shows the project's first group, and the artwork drawer draws with
 * the resource factory. Group order is read from the same editor. Moving or removing a group
 * throws UnsupportedOperationException, which agrees with the calendar navigation reporting every
 * group as fixed.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit.PEE_CeweCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_CeweCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

/**
 * Engine controller for calendar projects: the cover and the month pages are fixed, so its groups
 * cannot be moved or removed.
 */
public class PrjEngineCtrlCalendar extends AbsPrjEngineCtrl<ProjectDocumentCalendar> {

    /**
     * The editor shared with UIS_EditorCalendar; it is also passed to the super constructor.
     */
    private final CalendarEditor mModelEditor;

    public PrjEngineCtrlCalendar(UIController controller,
            ImageController imageController,
            CWProject<ProjectDocumentCalendar> project,
            CalendarEditor calendarEditor) {
        super(controller, controller.getGraphicsForEngines(), project, imageController, calendarEditor);
        mModelEditor = calendarEditor;
        // the engines get mModelEditor, which is set only after the super constructor
        initEngines();
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(UIController controller, ImageController imageController,
            int resolution, float touchMultiplier, SnapController snapController) {
        // The only engine built here that receives mModelEditor, so it must not be created before
        // the constructor has assigned the field.
        return new PEE_CeweCalendar(controller, imageController, resolution, touchMultiplier, mAreaHelper,
                mModelEditor, snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController imageController,
            int resolution, float touchMultiplier, SnapController snapController) {
        // Touch handling is the generic PTE_Cewe with the inherited mGraphics; nothing here is
        // specific to calendars.
        return new PTE_Cewe(context, mGraphics, resolution, touchMultiplier, mAreaHelper, snapController,
                mImagePreviewsCallbacks);
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float factor) {
        // The factor goes on to ArtworkDrawer unchanged; the graphics and the resource factory
        // come from this controller.
        return new ArtworkDrawer(mGraphics,
                mController.getCEWE().getModule(CWMResources.class).getFactory(), factor);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe renderEngine,
            CWProject<ProjectDocumentCalendar> project) {
        // The preview engine needs only the render engine and the project.
        return new PPE_CeweCalendar(renderEngine, project);
    }

    @Override
    public void movePrjGrp(GroupId sourceId, GroupId targetId) {
        // Throws for every pair of ids; the navigation tells callers that pages are fixed by
        // reporting each group as not movable.
        throw new UnsupportedOperationException("the pages of a calendar can't be moved");
    }

    @Override
    public void removePrjGrp(GroupId grpId) {
        throw new UnsupportedOperationException("the pages of a calendar can't be removed");
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // The order is read from the calendar editor on each call and is not cached here.
        return mModelEditor.getGroups();
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        // Storyboard hints are turned off for calendars.
        return false;
    }
}
