package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_CeweFirstGroup;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PRE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

/**
 * Engine controller of the photo book editor: the cover and the double pages in page order, the
 * add/remove pages buttons on the last double page, and (in portrait viewports) stepping between
 * the left and the right page of a double page.
 */
public class PrjEngineCtrlPhotobook extends AbsPrjEngineCtrl<ProjectDocumentBook> {

    /**
     * Told after a page step was added or removed at the end of the book.
     */
    public interface ListenerPrjEngineCtrlPhotobook {
        void onPagesChanged();
    }

    private final BookEditor mBookEditor;
    private ArtworkDrawerPhotobook mArtworkDrawer;
    private PEE_CewePhotobook mProjectEditEngine;
    private ListenerPrjEngineCtrlPhotobook mListener;

    public PrjEngineCtrlPhotobook(UIController uiController, ImageController imageController,
                                  CWProject<ProjectDocumentBook> project, BookEditor bookEditor) {
        super(uiController, uiController.getGraphicsForEngines(), project, imageController, bookEditor);
        // Must be set before initEngines(): the engine factories below read it.
        mBookEditor = bookEditor;
        // The artwork drawer starts at the page the editor showed last; a new book has none yet
        // and opens at its cover.
        if (bookEditor.getDocument().getEditorSettings().getActiveGroup() == null) {
            bookEditor.getDocument().getEditorSettings().setActiveGroup(GroupId.Cover);
        }
        initEngines();

        PTE_CewePhotobook touch = (PTE_CewePhotobook) getEngineTouch();
        touch.setListenerOnClickAddPages(this::addPages);
        touch.setListenerOnClickRemPages(this::removePages);
        updatePageButtons();
    }

    public void setListenerPrjEngineCtrlPhotobook(ListenerPrjEngineCtrlPhotobook listener) {
        mListener = listener;
    }

    @Override
    protected PRE_Cewe createProjectRenderEngine() {
        // keeps the spine of the cover in step with the page count
        return new PRE_CewePhotobook(mController, mImageController, mAreaHelper, mImagePreviews);
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float factor) {
        // The editor's drawer is kept: the edit engine draws the page buttons beside it.
        ArtworkDrawerPhotobook drawer = new ArtworkDrawerPhotobook(mGraphics,
                mController.getCEWE().getModule(CWMResources.class).getFactory(), mBookEditor, factor);
        if (mArtworkDrawer == null) {
            mArtworkDrawer = drawer;
        }
        return drawer;
    }

    /**
     * The touch engine is made before the edit engine, but it needs the edit engine's page
     * buttons: whichever comes first makes the edit engine, once.
     */
    private PEE_CewePhotobook getOrCreateEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
                                                    ImageController imageController, int resolution,
                                                    float touchMultiplier, SnapController snapController) {
        if (mProjectEditEngine == null) {
            mProjectEditEngine = new PEE_CewePhotobook(uiController, imageController, resolution, touchMultiplier,
                    mAreaHelper, mBookEditor, snapController, mImagePreviewsCallbacks, mArtworkDrawer);
        }
        return mProjectEditEngine;
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
                                               ImageController imageController, int resolution,
                                               float touchMultiplier, SnapController snapController) {
        return getOrCreateEditEngine(uiController, imageController, resolution, touchMultiplier, snapController);
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context ctx, ImageController imageController, int resolution,
                                                float touchMultiplier, SnapController snapController) {
        PEE_CewePhotobook pageButtons = getOrCreateEditEngine(mController, imageController, resolution,
                touchMultiplier, snapController);
        return new PTE_CewePhotobook(ctx, mGraphics, imageController, resolution, touchMultiplier, mAreaHelper,
                pageButtons, snapController, mImagePreviewsCallbacks);
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController uiController,
                                                               PRE_Cewe renderEngine,
                                                               CWProject<ProjectDocumentBook> project) {
        return new PPE_CeweFirstGroup<>(renderEngine, project);
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // the cover first, then the double pages by page number
        return mBookEditor.getDocument().getGroups();
    }

    /**
     * The buttons show on the last double page, each enabled while the article's page range
     * allows one more step.
     */
    private void updatePageButtons() {
        mProjectEditEngine.setLastPageGrpId(mBookEditor.getLastDoublePage());
        mProjectEditEngine.setBtnAddEnabled(mBookEditor.canAddPages());
        mProjectEditEngine.setBtnRemEnabled(mBookEditor.canRemovePages());
        postInvalidateView();
    }

    /**
     * Adds a page step at the end and shows the new last double page (where the buttons are).
     */
    public void addPages() {
        if (!mBookEditor.canAddPages()) {
            return;
        }
        mBookEditor.addPages();
        onPagesChanged();
        dispatchUndoSnapshot(HistoryAction.ADD_PAGES);
    }

    /**
     * Removes the last page step with its content and shows the new last double page.
     */
    public void removePages() {
        if (!mBookEditor.canRemovePages()) {
            return;
        }
        mBookEditor.removePages();
        onPagesChanged();
        dispatchUndoSnapshot(HistoryAction.REMOVE_PAGES);
    }

    private void onPagesChanged() {
        updatePageButtons();
        // the cover's spine changed with the page count
        invalidateBounds();
        gotoPrjGrpId(mBookEditor.getLastDoublePage(), true);
        invalidate();
        if (mListener != null) {
            mListener.onPagesChanged();
        }
    }

    /**
     * Moves a double page in the storyboard; the pages in between close the gap.
     */
    @Override
    public void movePrjGrp(GroupId sourceId, GroupId targetId) {
        mBookEditor.movePage(sourceId, targetId);
        dispatchUndoSnapshot(HistoryAction.SWAP_PAGES);
        invalidate();
    }

    /**
     * Removes a double page in the storyboard; an empty one is appended, so the page count (and
     * the price) stays.
     */
    @Override
    public void removePrjGrp(GroupId grpId) {
        mBookEditor.removePage(grpId);
        dispatchUndoSnapshot(HistoryAction.REMOVE_PAGES);
        invalidate();
    }

    @Override
    public boolean isEmptyDoublePageAppendedAfterPageDelete() {
        return true;
    }

    @Override
    public boolean trySwitchToNextSubgroup(boolean topPage, boolean rightPage) {
        PTE_CewePhotobook touch = (PTE_CewePhotobook) getEngineTouch();
        if (topPage) {
            return touch.switchToRightPage(true);
        }
        // Without animation the view is put where the next double page is entered from: the
        // right page, then the space right of the book.
        return rightPage ? touch.focusOnAreaRightOfBook(false) : touch.switchToRightPage(false);
    }

    @Override
    public boolean trySwitchToPrevSubgroup(boolean topPage, boolean rightPage) {
        PTE_CewePhotobook touch = (PTE_CewePhotobook) getEngineTouch();
        if (topPage) {
            return touch.switchToLeftPage(true);
        }
        return rightPage ? touch.focusOnAreaLeftOfBook(false) : touch.switchToLeftPage(false);
    }

    @Override
    protected void onUndone() {
        // the book editor works on the restored document (super), and the buttons follow its
        // page count
        super.onUndone();
        onPagesRestored();
    }

    @Override
    protected void onRedone() {
        super.onRedone();
        onPagesRestored();
    }

    /**
     * After an undo or redo the restored document may have other pages: the buttons follow its
     * page count, and a current page that is gone gives way to the last double page.
     */
    private void onPagesRestored() {
        updatePageButtons();
        invalidateBounds();
        if (!isGroupIdPresent(getCurrentPrjGrpId())) {
            gotoPrjGrpId(mBookEditor.getLastDoublePage(), true);
        }
        if (mListener != null) {
            mListener.onPagesChanged();
        }
    }
}
