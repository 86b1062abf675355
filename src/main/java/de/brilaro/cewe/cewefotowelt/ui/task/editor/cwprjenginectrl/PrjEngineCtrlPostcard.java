/*
 * Sets up the editing engines for postcards using only the common engine classes: a plain edit
 * engine, a plain touch engine, the standard artwork drawer and a first-group preview. The group
 * list comes from the model editor held by the base. Moving or removing a group throws, storyboard
 * hints are off, and after undo or redo the model editor is pointed at the project's current
 * document.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_CeweFirstGroup;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.List;

/**
 * Engine controller of postcards: the picture side and the address side, each a single page,
 * edited with the common engines. The sides can be neither moved nor removed; the preview is the
 * picture side.
 */
public class PrjEngineCtrlPostcard extends AbsPrjEngineCtrl<ProjectDocument> {

    public PrjEngineCtrlPostcard(UIController uiController, ImageController imageController,
                                 CWProject<ProjectDocument> project, CWDocumentEditor<ProjectDocument> modelEditor) {
        super(uiController, uiController.getGraphicsForEngines(), project, imageController, modelEditor);
        // The factory methods below read fields set by the base constructor, so the engines are
        // built only after it has run.
        initEngines();
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
                                               ImageController imageController, int resolution, float touchMultiplier,
                                               SnapController snapController) {
        // No product-specific edit engine is used; this common one takes the graphics object
        // directly.
        return new PEE_Cewe(uiController, mGraphics, imageController, resolution, touchMultiplier, mAreaHelper,
                snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context ctx, ImageController imageController, int resolution,
                                                float touchMultiplier, SnapController snapController) {
        // The common touch engine, sharing the area helper, snap controller and preview callbacks
        // with the edit engine.
        return new PTE_Cewe(ctx, mGraphics, resolution, touchMultiplier, mAreaHelper, snapController,
                mImagePreviewsCallbacks);
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float factor) {
        // Returns a new drawer on each call and keeps no reference to it.
        return new ArtworkDrawer(mGraphics,
                mController.getCEWE().getModule(CWMResources.class).getFactory(), factor);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
                                                               PRE_Cewe renderEngine, CWProject<ProjectDocument> project) {
        // The preview shows the first group of the project.
        return new PPE_CeweFirstGroup<>(renderEngine, project);
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // The order is whatever the model editor reports; nothing is sorted here.
        return mModelEditor.getGroups();
    }

    @Override
    public void movePrjGrp(GroupId sourceId, GroupId targetId) {
        // Throws an unchecked exception instead of doing nothing.
        throw new UnsupportedOperationException("the sides of a postcard can't be moved");
    }

    @Override
    public void removePrjGrp(GroupId grpId) {
        // Removal is refused the same way as moving.
        throw new UnsupportedOperationException("the sides of a postcard can't be removed");
    }

    @Override
    protected void onRedone() {
        super.onRedone();
        // the editor works on the document the redo put in place
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    protected void onUndone() {
        super.onUndone();
        // Repeats the redo step: the editor is pointed at the document the undo restored.
        mModelEditor.setModel(getProject().getModel().get());
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        // Storyboard hints stay off for postcards.
        return false;
    }
}
