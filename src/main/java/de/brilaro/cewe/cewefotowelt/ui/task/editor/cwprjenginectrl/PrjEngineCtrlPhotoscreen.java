/*
 * Drives the editing engines for a photoscreen, a one-page product. The constructor hands the
 * project and a PhotoscreenEditor to the shared base, then builds the engines. The factory methods
 * supply a photoscreen edit engine, the poster touch engine, a first-group preview and an artwork
 * drawer sized from the page's bleed and cut. The edit engine and the drawer refer to each other,
 * so whichever is made later is wired to the other. Moving or removing the page throws, and after
 * undo or redo the editor is pointed at the restored document.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_CeweFirstGroup;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePoster;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.render.ArtworkDrawerPhotoscreen;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.List;

/**
 * Engine controller of photoscreens: their one page, with the strips of the bleed that fold around
 * the frame marked by the edit engine. The page can be neither moved nor removed.
 */
public class PrjEngineCtrlPhotoscreen extends AbsPrjEngineCtrl<ProjectDocument> {
    /**
     * Typed reference used by the edit engine and for the group list.
     */
    private final PhotoscreenEditor mPhotoscreenEditor;
    /**
     * The drawer most recently made by createArtworkDrawer. It is null until then, and an edit
     * engine created after it receives it.
     */
    private ArtworkDrawerPhotoscreen mArtworkDrawer;
    /**
     * Set by createProjectEditEngine, so a drawer made later can still reach the edit engine.
     */
    private PEE_CewePhotoscreen mEditEngine;

    public PrjEngineCtrlPhotoscreen(UIController uiController, ImageController imageController,
                                    CWProject<ProjectDocument> project, PhotoscreenEditor modelEditor) {
        super(uiController, uiController.getGraphicsForEngines(), project, imageController, modelEditor);
        mPhotoscreenEditor = modelEditor;
        // after mPhotoscreenEditor is set: the engine factories below use it
        initEngines();
    }

    /**
     * The artwork of the page: a sheet of the size of its bleed, whose edges between the bleed and
     * the cut fold around the frame.
     */
    static ArtworkDrawerPhotoscreen createArtworkDrawer(IGraphics graphics, CWResources resources, float factor,
                                                        ProjectDocument document) {
        // Both rectangles are read from the fixed page Page0, the only page this code looks at.
        RectF bleed = document.getPlaneBounds(GroupId.Page0, PlaneType.SinglePageBleed);
        RectF cut = document.getPlaneBounds(GroupId.Page0, PlaneType.SinglePageCut);
        // The fold width is the left gap between bleed and cut. For example, a bleed from 0 to 120
        // with a cut from 20 to 100 gives a sheet 120 wide with a 20-wide fold strip.
        return new ArtworkDrawerPhotoscreen(graphics, resources, factor, bleed.width(), bleed.height(),
                cut.left - bleed.left);
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float factor) {
        // Each call makes a new drawer from the current document and replaces the stored one.
        mArtworkDrawer = createArtworkDrawer(mGraphics,
                mController.getCEWE().getModule(CWMResources.class).getFactory(), factor, getData());
        // If the edit engine already exists, it draws with the new drawer from now on; otherwise
        // it will receive this drawer when it is created.
        if (mEditEngine != null) {
            mEditEngine.setArtworkDrawer(mArtworkDrawer);
        }
        return mArtworkDrawer;
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
                                               ImageController imageController, int resolution, float touchMultiplier,
                                               SnapController snapController) {
        // Gets whatever drawer exists at this moment, which is null if none has been made yet.
        mEditEngine = new PEE_CewePhotoscreen(uiController, imageController, resolution, touchMultiplier, mAreaHelper,
                mPhotoscreenEditor, mArtworkDrawer, snapController, mImagePreviewsCallbacks);
        return mEditEngine;
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context ctx, ImageController imageController, int resolution,
                                                float touchMultiplier, SnapController snapController) {
        // The poster touch engine is used, and it gets neither the graphics object nor the image
        // controller.
        return new PTE_CewePoster(ctx, resolution, touchMultiplier, mAreaHelper, snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
                                                               PRE_Cewe renderEngine, CWProject<ProjectDocument> project) {
        // The preview shows the project's first group.
        return new PPE_CeweFirstGroup<>(renderEngine, project);
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        return mPhotoscreenEditor.getGroups();
    }

    @Override
    public void movePrjGrp(GroupId sourceId, GroupId targetId) {
        // Throws an unchecked exception instead of ignoring the call.
        throw new UnsupportedOperationException("the page of a photoscreen can't be moved");
    }

    @Override
    public void removePrjGrp(GroupId grpId) {
        throw new UnsupportedOperationException("the page of a photoscreen can't be removed");
    }

    @Override
    protected void onRedone() {
        super.onRedone();
        // the editor works on the document the redo put in place
        mPhotoscreenEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onUndone() {
        super.onUndone();
        // As for redo: after the base has done its part, the editor is pointed at the document the
        // undo restored.
        mPhotoscreenEditor.setModel(getProject().getModel().get());
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        // No storyboard hints are shown for photoscreens.
        return false;
    }
}
