/*
 * Sets up the card editor's engines on the shared project engine controller and links the card's
 * touch engine to the buttons its edit engine draws. The constructor hands the project and card
 * editor to the base class, stores the editor, then initialises the engines. The two engine
 * factories keep their engines in fields, and the one that runs second makes the link, so either
 * order works. The card editor supplies the order of the sides, and any call to move or remove a
 * side throws.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.card.ui.task.editor.engines.PEE_CeweCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PTE_CeweCard;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

/**
 * Engine controller of the card editor: the card's sides in their order, with the card's edit and
 * touch engines. The sides of a card are fixed, so they can be neither moved nor removed.
 */
public class PrjEngineCtrlCard extends AbsPrjEngineCtrl<ProjectDocumentCard> {
    /**
     * Also passed to the base class; it supplies the sides and is handed to the edit engine.
     */
    private final CardEditor mCardEditor;
    /**
     * Null until its factory has run; read by the edit engine's factory to make the button link.
     */
    private PTE_CeweCard mTouchEngine;
    /**
     * Null until its factory has run; read by the touch engine's factory and returned by
     * getEditEngineCard.
     */
    private PEE_CeweCard mEditEngine;

    public PrjEngineCtrlCard(UIController controller, ImageController imageController,
                             CWProject<ProjectDocumentCard> project, CardEditor cardEditor) {
        super(controller, controller.getGraphicsForEngines(), project, imageController, cardEditor);
        mCardEditor = cardEditor;
        // after mCardEditor is set: the engine factories below use it
        initEngines();
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(UIController controller, ImageController imageController,
                                               int resolution, float touchMultiplier, SnapController snapController) {
        // Stored in the field before linking, so a touch engine created later can still fetch the
        // buttons.
        mEditEngine = new PEE_CeweCard(controller, imageController, resolution, touchMultiplier, mAreaHelper,
                mCardEditor, snapController, mImagePreviewsCallbacks);
        // the touch engine is made first; the buttons it handles are drawn by the edit engine
        if (mTouchEngine != null) {
            mTouchEngine.setExtraButtons(mEditEngine.getExtraButtons());
        }
        return mEditEngine;
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController imageController, int resolution,
                                                float touchMultiplier, SnapController snapController) {
        mTouchEngine = new PTE_CeweCard(context, mGraphics, resolution, touchMultiplier, mAreaHelper, snapController,
                mImagePreviewsCallbacks);
        // Covers the other order: if the edit engine already exists, the link is made here
        // instead.
        if (mEditEngine != null) {
            mTouchEngine.setExtraButtons(mEditEngine.getExtraButtons());
        }
        return mTouchEngine;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float factor) {
        // Draws with the engines' graphics, using the resources factory of the CWMResources
        // module, scaled by factor.
        return new ArtworkDrawer(mGraphics,
                mController.getCEWE().getModule(CWMResources.class).getFactory(), factor);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe renderEngine,
                                                               CWProject<ProjectDocumentCard> project) {
        // The controller, render engine and project are not used here.
        return new PPE_Cewe();
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // Returned as the card editor gives it; no sorting or copying happens here.
        return mCardEditor.getGroups();
    }

    @Override
    public void movePrjGrp(GroupId sourceId, GroupId targetId) {
        throw new UnsupportedOperationException("the sides of a card can't be moved");
    }

    @Override
    public void removePrjGrp(GroupId grpId) {
        throw new UnsupportedOperationException("the sides of a card can't be removed");
    }

    /**
     * Card-typed access to the edit engine.
     */
    public PEE_CeweCard getEditEngineCard() {
        return mEditEngine;
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        // Storyboard hints are never shown for cards.
        return false;
    }
}
