/*
 * Runs the editing engines for a creative print project, one page per print. Building the touch
 * engine also builds the shared edit engine, whose buttons the touch engine hit-tests, and wires
 * the touch engine's size and page-button callbacks back here. Adding, copying, removing and
 * moving pages go through the PrintCreativeEditor, each followed by an undo snapshot, and the
 * listener is told last. Width drags change the current page in the editor, refresh the engine
 * bounds and report the page's right and bottom edges.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

/**
 * Engine controller of creative prints: one page per print. The page buttons of the edit engine
 * add, copy and remove prints, and in size mode the user drags the width of the current print;
 * the screen hears of both through ListenerPrjEngineCtrlPrintCreative.
 */
public class PrjEngineCtrlPrintCreative extends AbsPrjEngineCtrl<ProjectDocumentCreativePrint> {

    /**
     * Told about size mode, size drags (in page units) and added or removed prints.
     */
    public interface ListenerPrjEngineCtrlPrintCreative {
        /**
         * Called when a width drag starts, with the current page's right and bottom edges.
         */
        void onSizeStart(float width, float height);

        /**
         * Called after each drag step has written the new width and refreshed the bounds.
         */
        void onSizeSet(float width, float height);

        /**
         * Called when the drag ends, after the snap lines were rebuilt.
         */
        void onSizeEnd(float width, float height);

        /**
         * Called after the edit engine has been switched into size mode.
         */
        void onSizeModeEnabled(float width, float height);

        /**
         * Called after the edit engine has left size mode.
         */
        void onSizeModeDisabled(float width, float height);

        /**
         * Called with the new page after it was snapshotted and shown.
         */
        void onPageAdded(GroupId grpId);

        /**
         * Called with the id of the removed page, after the view moved to a neighbouring print.
         */
        void onPageRemoved(GroupId grpId);
    }

    /**
     * Typed editor used for page and size operations; the same object goes to the base.
     */
    private final PrintCreativeEditor mModelEditor;
    /**
     * Made once, by whichever of the two engine factories runs first.
     */
    private PEE_CewePrintCreative mEngineEditPrintCreative;
    /**
     * Null until the touch engine is made, so the size-mode methods check it.
     */
    private PTE_CewePrintCreative mEngineTouchPrintCreative;
    /**
     * The snap controller given to the touch engine, kept so the snap lines can be rebuilt after a
     * resize.
     */
    private SnapController mSnapController;
    /**
     * Only one listener is held: a new one replaces the old, and null turns reporting off.
     */
    private ListenerPrjEngineCtrlPrintCreative mListener;

    public PrjEngineCtrlPrintCreative(UIController uiController, ImageController imageController,
                                      CWProject<ProjectDocumentCreativePrint> project,
                                      PrintCreativeEditor modelEditor) {
        super(uiController, uiController.getGraphicsForEngines(), project, imageController, modelEditor);
        mModelEditor = modelEditor;
        initEngines();
        // Runs after initEngines, since the edit engine whose button it sets is null before then.
        updatePageButtons();
    }

    @Override
    protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController controller,
                                               ImageController imageController, int resolution,
                                               float touchMultiplier, SnapController snapController) {
        // Returns the same engine on later calls, so the touch engine and the base share one edit
        // engine object.
        if (mEngineEditPrintCreative == null) {
            mEngineEditPrintCreative = new PEE_CewePrintCreative(controller, imageController, resolution,
                    touchMultiplier, mAreaHelper, snapController, mImagePreviewsCallbacks);
        }
        return mEngineEditPrintCreative;
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController imageController, int resolution,
                                                float touchMultiplier, SnapController snapController) {
        // Kept for updateHelpLines.
        mSnapController = snapController;
        // the edit engine draws the buttons the touch engine hit-tests
        createProjectEditEngine(mController, imageController, resolution, touchMultiplier, snapController);
        // The touch engine gets the edit engine and the model editor so it can drive pages and
        // sizes.
        PTE_CewePrintCreative touch = new PTE_CewePrintCreative(context, resolution, touchMultiplier,
                mEngineEditPrintCreative, mAreaHelper, mModelEditor, snapController, mImagePreviewsCallbacks);
        touch.setListenerOnSize(new SizeRouter());
        // The editor adds the page and returns its id, which addPage then snapshots and shows.
        // Copy works the same way with a copy of the given page.
        touch.setListenerOnClickPageAdd(grpId -> addPage(mModelEditor.addPage(grpId)));
        touch.setListenerOnClickPageCopy(grpId -> addPage(mModelEditor.copyPage(grpId)));
        // Button presses go through removePrjGrp, so its checks apply to them too.
        touch.setListenerOnClickPageRem(this::removePrjGrp);
        mEngineTouchPrintCreative = touch;
        return touch;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(float factor) {
        return new ArtworkDrawer(mGraphics,
                mController.getCEWE().getModule(CWMResources.class).getFactory(), factor);
    }

    /**
     * No product preview engine exists for creative prints.
     */
    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController controller,
                                                               PRE_Cewe renderEngine,
                                                               CWProject<ProjectDocumentCreativePrint> project) {
        return null;
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // The order is whatever the editor reports.
        return mModelEditor.getGroups();
    }

    public void setListenerOnSizeChanged(ListenerPrjEngineCtrlPrintCreative listener) {
        mListener = listener;
    }

    // ----- pages

    private void addPage(GroupId page) {
        // The snapshot is taken right after the editor changed the pages, so the undo step holds
        // the new page. The remove button is then refreshed, since there are now at least two
        // prints.
        dispatchUndoSnapshot(HistoryAction.ADD_PAGES);
        updatePageButtons();
        gotoPrjGrpId(page, true);
        if (mListener != null) {
            mListener.onPageAdded(page);
        }
    }

    /**
     * Removes the print and shows the one before it (the next one for the first print); the last
     * print stays.
     */
    @Override
    public void removePrjGrp(GroupId grpId) {
        // Example: with prints A, B and C, removing B shows A, and removing A shows B. With a
        // single print, or an id not listed, nothing happens.
        List<GroupId> ids = getGroupIdsOrdered();
        if (ids.size() < 2 || !ids.contains(grpId)) {
            return;
        }
        int i = ids.indexOf(grpId);
        // i is 0 only for the first print, which then shows the second; the size check above
        // ensures ids.get(1) exists.
        GroupId show = i > 0 ? ids.get(i - 1) : ids.get(1);
        // The view moves off the page while it still exists, before the editor removes it.
        gotoPrjGrpId(show, true);
        mModelEditor.removePage(grpId);
        // The snapshot comes after the removal, so it holds the document without the page.
        dispatchUndoSnapshot(HistoryAction.REMOVE_PAGES);
        // With one print left, the remove button is disabled.
        updatePageButtons();
        invalidate();
        if (mListener != null) {
            mListener.onPageRemoved(grpId);
        }
    }

    @Override
    public void movePrjGrp(GroupId srcPrjGrpId, GroupId targetPrjGrpId) {
        // Unlike add and remove, no navigation or button update follows, because the page count
        // does not change.
        mModelEditor.movePage(srcPrjGrpId, targetPrjGrpId);
        dispatchUndoSnapshot(HistoryAction.SWAP_PAGES);
        invalidate();
    }

    private void updatePageButtons() {
        if (mEngineEditPrintCreative != null) {
            // Does nothing while the edit engine is null; otherwise removal is enabled only while
            // at least two pages exist.
            mEngineEditPrintCreative.setBtnPageRemEnabled(mModelEditor.getGroups().size() > 1);
        }
    }

    // ----- size

    public boolean isSizeModeEnabled() {
        // False before the touch engine exists.
        return mEngineTouchPrintCreative != null && mEngineTouchPrintCreative.isSizeModeEnabled();
    }

    public void disableSizeMode() {
        if (mEngineTouchPrintCreative != null) {
            // Does nothing if the touch engine has not been made yet.
            mEngineTouchPrintCreative.disableSizeMode();
        }
    }

    /**
     * The page size of the current print changed: the engines take its new bounds.
     */
    public void updateDrawingAreas() {
        // Only the bounds are invalidated here; the snap lines are rebuilt separately when a drag
        // ends.
        invalidateBounds();
    }

    /**
     * The snap lines follow the current page size.
     */
    public void updateHelpLines() {
        // Does nothing before the touch engine is built, because the snap controller arrives with
        // it.
        if (mSnapController != null) {
            mSnapController.setProject(getData());
            mSnapController.clearSnaps();
        }
    }

    public void disableAnimations() {
        getEngineRender().disableAnimations();
    }

    public void enableAnimations() {
        getEngineRender().enableAnimations();
    }

    private float getWidth() {
        // The current page's right edge is reported as its width; a page spanning 0 to 150 gives
        // 150.
        return mModelEditor.getRight(getCurrentPrjGrpId());
    }

    private float getHeight() {
        // Likewise, the bottom edge is reported as the height.
        return mModelEditor.getBottom(getCurrentPrjGrpId());
    }

    /**
     * Relays the touch engine's size events: it switches the edit engine's size mode, writes
     * widths through the editor and passes the page's right and bottom edges to the listener.
     */
    private class SizeRouter implements PTE_CewePrintCreative.ListenerOnSize {
        @Override
        public void onSizeModeEnabled() {
            // The edit engine already exists here, because it is built before the touch engine
            // that raises this event. It is switched before the listener hears of the change.
            mEngineEditPrintCreative.setSizeModeEnabled(true);
            if (mListener != null) {
                mListener.onSizeModeEnabled(getWidth(), getHeight());
            }
        }

        @Override
        public void onSizeModeDisabled() {
            mEngineEditPrintCreative.setSizeModeEnabled(false);
            if (mListener != null) {
                mListener.onSizeModeDisabled(getWidth(), getHeight());
            }
        }

        @Override
        public void onSizeWidthStart() {
            if (mListener != null) {
                mListener.onSizeStart(getWidth(), getHeight());
            }
        }

        @Override
        public void onSizeWidthSet(float width) {
            // Each drag step writes the width to the current page, then refreshes the bounds, so
            // the listener reads back the new size.
            mModelEditor.setWidth(getCurrentPrjGrpId(), width);
            updateDrawingAreas();
            if (mListener != null) {
                mListener.onSizeSet(getWidth(), getHeight());
            }
        }

        @Override
        public void onSizeWidthEnd() {
            // The snap lines are rebuilt once at the end of a drag, not on every step.
            updateHelpLines();
            if (mListener != null) {
                mListener.onSizeEnd(getWidth(), getHeight());
            }
        }
    }

    @Override
    protected void onUndone() {
        super.onUndone();
        // The restored document may have a different page count, so the remove button is updated
        // to match.
        updatePageButtons();
    }

    @Override
    protected void onRedone() {
        super.onRedone();
        // Same as after undo.
        updatePageButtons();
    }
}
