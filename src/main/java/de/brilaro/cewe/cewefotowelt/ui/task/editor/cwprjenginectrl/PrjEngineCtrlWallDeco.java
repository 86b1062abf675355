/*
 * Connects a wall-decoration project to the shared editor-engine framework by supplying wall-deco
 * edit, render, touch and preview engines that all share one WallDecoEditor. The edit engine and
 * artwork drawer are kept in fields so that later layout, resize and update calls can reach them;
 * those calls do nothing until the engines exist. Groups come from the editor and can't be moved
 * or removed. After undo or redo, the editor is given the project's current model.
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
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CeweWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.ArtworkDrawerWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePoster;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class PrjEngineCtrlWallDeco extends AbsPrjEngineCtrl<ProjectDocumentWallDeco> {

	private ArtworkDrawerWallDeco mArtworkDrawer;
	private WallDecoEditor mModelEditor;
	private PEE_CeweWallDeco projectEditEngine;

	public PrjEngineCtrlWallDeco(final UIController uiController, ImageController imgController,
			final CWProject<ProjectDocumentWallDeco> project, WallDecoEditor modelEditor) {
		super(uiController, uiController.getGraphicsForEngines(), project, imgController, modelEditor);
		// The editor is stored before initEngines() runs; while the super constructor runs, this
		// field is still null, so the create methods below, which read it, would get null.
		mModelEditor=modelEditor;
		initEngines();


	}


	@Override
	protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
	                                           ImageController imgController, int maxTexSize, float imageDpfSlot,
	                                           SnapController snapController) {
		// Built once and then reused, so every caller and the resize and layout methods below work
		// on the same engine instance.
		if (projectEditEngine == null) projectEditEngine = new PEE_CeweWallDeco(uiController, imgController, maxTexSize, imageDpfSlot,
				mAreaHelper, mModelEditor,snapController,mImagePreviewsCallbacks);
		return projectEditEngine;
	}

	@Override
	protected IArtworkDrawer createArtworkDrawer(float imageDpfSlot) {
		// The drawer is kept in a field as well as returned, so updateArtworkDrawer can reach it
		// later.
		return mArtworkDrawer = new ArtworkDrawerWallDeco(mGraphics, mController.getCEWE().getModule(
				CWMResources.class).getFactory(), imageDpfSlot, mModelEditor);
	}

	public void updateArtworkDrawer() {
		// Does nothing when called before the drawer has been created.
		if (mArtworkDrawer != null) mArtworkDrawer.update();
	}

	@Override
	protected PTE_Cewe createProjectTouchEngine(Context ctx, ImageController imgController, int maxTexSize,
	                                            float imageDpfSlot, SnapController snap) {
		// Unlike the edit engine, a new touch engine is built on each call.
		return new PTE_CewePoster(ctx, maxTexSize, imageDpfSlot, mAreaHelper,snap,mImagePreviewsCallbacks);
	}

	@Override
	protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController uiController, PRE_Cewe prjEngine, CWProject<ProjectDocumentWallDeco> project) {
		return new PPE_CeweWallDeco<ProjectDocumentWallDeco>(uiController, prjEngine, project,mModelEditor);
	}

	@Override
	public void movePrjGrp(GroupId src, GroupId tar) {
		// Always throws, so callers must not offer group moves for this product.
		throw new RuntimeException("PosterGroups can't be moved!");
	}

	@Override
	public void removePrjGrp(GroupId prjGrpId) {
		throw new RuntimeException("PosterGroups can't be removed!");
	}

	@Override
	protected List<Group> getGroupsOrdered() {
		// The group order is whatever the editor's list holds.
		return mModelEditor.getGroups();
	}


	public void resizeContentIfNeeded(float width, float height) {

		// Does nothing when called before the edit engine has been created.
		if (projectEditEngine!=null) {
			projectEditEngine.resizeContentIfNeeded(width,height,true);
		}

	}

	public void computeAreaPositions(float width, float height) {
		if (projectEditEngine!=null) {
			projectEditEngine.computeAreaPositions(width,height);
			// Called only after computeAreaPositions, so it runs on the positions just computed.
			projectEditEngine.saveMatrices();
		}
	}

	@Override
	protected void onRedone() {
		super.onRedone();
		// After the base class undoes or redoes, the editor is pointed at the project's current
		// model so later edits work on that model.
		mModelEditor.setModel(getProject().getModel().get());
	}

	@Override
	protected void onUndone() {
		super.onUndone();
		mModelEditor.setModel(getProject().getModel().get());
	}

	@Override
	public boolean shouldShowStoryboardHints() {
		// Storyboard hints are never shown for this product.
		return false;
	}
}
