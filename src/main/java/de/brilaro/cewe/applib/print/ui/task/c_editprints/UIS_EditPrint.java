/*
 * A screen state that lets the user page through a prints project one print at a time, delete
 * prints and undo deletions. The constructor merges the project's data source pool with the
 * controller's global pool. It then builds a ViewEditPrint and hands it the prints, the starting
 * position, the print types and the previews. Deleting removes the print at the pager's current
 * position and pushes a history version. It then either returns to the print list when no prints
 * remain, or shows a snackbar whose undo restores the history version and refreshes the view.
 * Leaving the state saves the project on a background thread unless the up action cleared
 * mNeedsSave.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.support.design.widget.Snackbar;
import android.view.MenuItem;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.history.HistoryDescriptor;

import java.util.List;

import std.datasource.DataSourcePool;
import std.datasource.VFS;

/**
 * Screen state that pages through a prints project for editing. It saves the project when the
 * state is left, unless the up action cleared mNeedsSave.
 */
public class UIS_EditPrint<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {

    private ViewEditPrint mViewEditPrint;

    private CWProjectAbstractPrints mProject;
    /**
     * The up action clears this flag. Once it is false, leaving this state skips the
     * auto-save.
     */
    private boolean mNeedsSave = true;
    private List<PrintType> mPrintTypes;
    private ImagePreviews mImagePreviews;
    private DataSourcePool mDsp;

    /**
     * The initial position is passed on to the view unchanged. The print list is read from the
     * project here and copied by the view.
     */
    public UIS_EditPrint(UICtrl controller, CWProjectAbstractPrints project, String uiStateId, int initialPosition, List<PrintType> printTypes, ImagePreviews imagePreviews) throws SwitchingException {
        super(controller, uiStateId);
        mImagePreviews = imagePreviews;
        mProject = project;
        mPrintTypes = printTypes;

        /*
         * Place the actionbar
         */
        setActionbarTitle(null, null);

        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);

        // Pages read their images through a pool merged from the project's pool and the app's photo
        // sources, backed by the VFS cache.
        mDsp = DataSourcePool.merge(mProject.getDSPool(), ((UIController) mController).getGlobalVFSPool());
        mDsp.setCache(VFS.getCache());
        mViewEditPrint = new ViewEditPrint(getContext());

        // The view keeps its own copies of the lists. Later changes to the project's prints reach
        // it only through updateView.
        mViewEditPrint.setModel(mDsp, mProject.getPrints(), initialPosition, mPrintTypes, mImagePreviews);

        addView(mViewEditPrint);
    }

    /**
     * The view keeps its current page, clamped to the new list. Invalidating the options menu
     * makes the activity rebuild the action bar menu.
     */
    private void updateView() {
        mViewEditPrint.updateModelPrints(mProject.getPrints());
        ((UIController) mController).getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = ((UIController) mController).getWidth();
        int h = ((UIController) mController).getHeight();
        // The child takes its measured size and starts at the left edge and at the given top,
        // because onMeasure passes the specs through unchanged.
        mViewEditPrint.layout(0, t, mViewEditPrint.getMeasuredWidth(), t + mViewEditPrint.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewEditPrint.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean releasePriorStateChange(final Runnable callback) {
        // The save runs on a forked thread so the UI thread does not wait for it. Its result only
        // goes to logErr, so a failed save does not stop the state switch. The callback is then
        // run through main.
        Forked.fork(() -> {
            if (mProject != null) {
                if (mNeedsSave) {
                    mProject.save(CWProject.SafeKind.Auto).logErr();
                }
            }
            main.run(callback);
        });

        return true; //takes some time to complete
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back leaves mNeedsSave as it is, so the auto-save in releasePriorStateChange still
        // applies.
        goBackToPriorUIState();
        return true;
    }

    public void backOnUndo() {
        goBackToPriorUIState();
    }

    /**
     * A negative position means nothing to delete. A position at or past the list size would make
     * List.remove throw. Setting mNeedsSave makes sure the removal is saved.
     */
    private void deleteItem(int currentItem) {
        int index = currentItem;
        if (index < 0) return;
        mNeedsSave = true;
        getProject().getPrints().remove(index);

        dispatchUndoSnapshot(mContext.getString(R.string.ph_removed_photo));
    }


    private void dispatchUndoSnapshot(String snackbarText) {
        // The snapshot is pushed after the removal, so an undo returns to the state that was
        // current before this change.
        mProject.getHistoryProvider(mProject).pushVersion(mProject.getModel().get(), snackbarText);

        if (mProject.getPrints().isEmpty()) {
            // With no prints left, the editor is left for the print list, and the snackbar text is
            // handed to the next state instead of being shown here.
            ProjectSpecifics.switchToUISPrintList(UIStates.UIDirection.Backward, (UIController) mController, "went back with snackBarText: " + snackbarText, mProject, false, true, snackbarText);
        } else {
            Snackbar mySnackbar = Snackbar.make(mViewEditPrint, snackbarText, Snackbar.LENGTH_LONG);
            mySnackbar.setAction(((UIController) mController).getResources().getString(R.string.actionbar_undo), (view) -> {
                HistoryDescriptor descriptor = mProject.getHistoryProvider(mProject).undo();
                // A null descriptor means there was nothing to undo, and the view is left as it
                // is.
                if (descriptor != null) {
                    mProject.restoreFromHistory(descriptor);
                    updateView();
                }
            });
            mySnackbar.show();
            // The view is refreshed right away, so the deleted page disappears while the snackbar
            // is still showing.
            updateView();
        }
    }


    private void setActionbarTitle(Integer title, String subtitle) {

        setActionbarTitle(mContext.getString(R.string.uis_printlist_title));
    }

    /**
     * Configures the action bar. The up action clears mNeedsSave before navigating, so that exit
     * skips the save. Delete acts only on a non-negative pager position, and getPosition blocks
     * until the view has loaded.
     */
    private void setActionbarTitle(String title) {
        getActionbarConfigurator().
                setHierarchyUpAction(title, (MenuItem item) -> {
                    mNeedsSave = false;
                    goBackUpAction();
                }).
                showNext(new StandardActionbarConfigurator.OnMenuItemClicked() {
                    @Override
                    public void onMenuItemClicked(MenuItem menuItem) {

                    }
                }).
                setActionbarMenu(
                        R.menu.menu_action_delete
                ).
                addAction(R.id.action_delete, (MenuItem item) -> {

                    if (mViewEditPrint.getPosition() >= 0) {

                        deleteItem(mViewEditPrint.getPosition());
                    }
                }).apply();
    }

    public CWProjectAbstractPrints getProject() {
        return mProject;
    }
}
