/*
 * Wires the generic project engine controller to poster-specific edit, touch, preview and drawing
 * engines, using the poster editor given at construction. The base constructor runs first; the
 * editor is stored next, and only then is initEngines called. The edit engine is cached in a field
 * so that the resize and area-position methods can reach it later. Group order is read from the
 * editor, groups can't be moved or removed, and each undo or redo pushes the project's model back
 * into the editor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePoster;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class PrjEngineCtrlPoster extends AbsPrjEngineCtrl<ProjectDocumentPoster> {
    /**
     * The same editor is also handed to the base class; it is kept here with its poster type for
     * the poster engines and for group order.
     */
    private PosterEditor mModelEditor;
    /**
     * Null until createProjectEditEngine first runs, which is why the public resize and position
     * methods check it first.
     */
    private PEE_CewePoster projectEditEngine;

    public PrjEngineCtrlPoster(UIController uiController,
                               ImageController imageController,
                               CWProject<ProjectDocumentPoster> project,
                               PosterEditor modelEditor) {
        // The graphics for the engines come from the UI controller and are passed to the base as a
        // separate argument.
        super(uiController, uiController.getGraphicsForEngines(), project, imageController, modelEditor);
        mModelEditor = modelEditor;
        initEngines();
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
                                               ImageController imageController,
                                               final int resolution,
                                               final float touchMultiplier,
                                               SnapController snapController) {
		/*
		 * Poster's PEE is created only once and reused afterwards.
		 */
        if (projectEditEngine == null) {
            // Later calls return this same instance and ignore their resolution, touch multiplier
            // and snap controller arguments.
            projectEditEngine = new PEE_CewePoster(uiController, imageController,
                    resolution, touchMultiplier, mAreaHelper, mModelEditor, snapController, mImagePreviewsCallbacks);
        }
        return projectEditEngine;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float factor) {
        // Builds the drawer from the factory of the CWMResources module, scaled by the given
        // factor.
        return new ArtworkDrawer(mGraphics, mController.getCEWE().getModule(CWMResources.class).getFactory(), factor);
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context ctx,
                                                ImageController imageController,
                                                final int resolution,
                                                final float touchMultiplier,
                                                SnapController snapController) {
        // Unlike the edit engine, a new touch engine is built on each call, and the image
        // controller is not passed to it.
        return new PTE_CewePoster(ctx, resolution, touchMultiplier, mAreaHelper, snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController uiController, PRE_Cewe projectRenderEngine,
                                                               CWProject<ProjectDocumentPoster> project) {
        // The preview engine also gets the poster editor.
        return new PPE_CewePoster<ProjectDocumentPoster>(uiController, projectRenderEngine, project, mModelEditor);
    }

    @Override
    public void movePrjGrp(GroupId sourceId, GroupId targetId) {
        // Unchecked, so callers must keep move actions away from poster groups.
        throw new RuntimeException("PosterGroups can't be moved!");
    }

    @Override
    public void removePrjGrp(GroupId grpId) {
        // Unchecked, so callers must keep remove actions away from poster groups.
        throw new RuntimeException("PosterGroups can't be removed!");
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // Group order is whatever order the editor's list holds.
        return mModelEditor.getGroups();
    }

    public void resizeContentIfNeeded(final float imageLeft, final float imageTop) {
        // Does nothing until the edit engine exists.
        if (projectEditEngine != null) {
            projectEditEngine.resizeContentIfNeeded(imageLeft, imageTop, true);
        }
    }

    public void computeAreaPositions(final float left, final float top) {
        if (projectEditEngine != null) {
            projectEditEngine.computeAreaPositions(left, top);
            // Matrices are saved only after the positions are computed, so the saved state holds
            // the new positions.
            projectEditEngine.saveMatrices();
        }
    }

    @Override
    protected void onRedone() {
        super.onRedone();
        // This is needed because there is a dual store (editor and document)
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onUndone() {
        super.onUndone();
        // This is needed because there is a dual store (editor and document)
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        // Poster editing never shows storyboard hints.
        return false;
    }
}
