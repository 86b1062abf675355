package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook.BarControllerPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for photo books: the cover and the double pages. Page steps are added or removed with
 * the buttons on the last double page; the bars offer the design style's backgrounds, layouts and
 * texts.
 */
public class UIS_EditorPhotobook
        extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentBook, PrjEngineCtrlPhotobook> {

    private BookEditor mModelEditor;
    private BarControllerPhotobook mBarController;
    private List<GroupId> mNavigationGroupIds;

    public UIS_EditorPhotobook(UIController controller, String userCtx, CWProject projectData,
                               boolean showHelpInfo, View... viewUnderlying) throws SwitchingException {
        super(controller, userCtx, projectData, showHelpInfo, viewUnderlying);

        try {
            mModelEditor = BookEditor.edit(
                    controller.getCEWE().getModule(CWMResources.class).getFactory(),
                    (CWProjectBook) getProject());
        } catch (EntityNotFoundException e) {
            throw new SwitchingException("no book data for article " + getProjectData().getArticleId());
        }
        // The bar controller's background tasks wait until they have the book editor.
        mBarController.setBookEditor(mModelEditor);
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorPhotobook(UIController controller, Bundle savedInstanceState) throws SwitchingException {
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return ArticleCategory.Photobook;
    }

    @Override
    protected boolean showActionbarConfigProduct() {
        return true;
    }

    @Override
    protected AbsBarController createBarController(final String uiContext, UIS_Editor uiEditor,
                                                   DnDViewLayer viewLayer, ViewBarTools viewBarTools,
                                                   DnDContext dnDContext) {
        // called from the super constructor: the book editor follows in this constructor
        mBarController = new BarControllerPhotobook(this, viewLayer, viewBarTools, dnDContext,
                getProjectData().getEditorSettings());
        return mBarController;
    }

    @Override
    protected PrjEngineCtrlPhotobook createPrjEngineCtrl(final UIController uiController) {
        PrjEngineCtrlPhotobook res = new PrjEngineCtrlPhotobook(mController, getImageController(), getProject(),
                mModelEditor);
        mNavigationGroupIds = groupIdsOf(getProjectData());
        res.setListenerPrjEngineCtrlPhotobook(this::onPagesChanged);
        return res;
    }

    /**
     * Tells the navigation which pages came or went since it last heard (page steps, and their
     * undo and redo).
     */
    private void onPagesChanged() {
        List<GroupId> now = groupIdsOf(getProjectData());
        for (GroupId grpId : mNavigationGroupIds) {
            if (!now.contains(grpId)) {
                mViewNavigation.onGroupRemoved(grpId);
            }
        }
        for (GroupId grpId : now) {
            if (!mNavigationGroupIds.contains(grpId)) {
                mViewNavigation.onGroupAdded(grpId);
            }
        }
        mNavigationGroupIds = now;
        // photos on removed pages are no longer used
        mDnDBarController.updateFilePickerSelection(false);
    }

    private static List<GroupId> groupIdsOf(ProjectDocumentBook document) {
        List<GroupId> ids = new ArrayList<>();
        for (Group group : document.getGroups()) {
            ids.add(group.getId());
        }
        return ids;
    }

    @Override
    protected void onUndoneRedone(final HistoryAction historyAction) {
        super.onUndoneRedone(historyAction);
        // A page step undone or redone changed the cover's spine (the engine controller has
        // recomputed the bounds): the view is fitted again.
        if (historyAction == HistoryAction.ADD_PAGES || historyAction == HistoryAction.REMOVE_PAGES) {
            getPrjEngineCtrl().resetViewMatrix(true);
        }
    }

    @Override
    protected IProjectNavigation getPrjNavigation() {
        return new IProjectNavigation() {

            @Override
            public int getGroupCount() {
                return getProjectData().getGroups().size();
            }

            @Override
            public GroupId getCurrentGrpId() {
                // null until the engine controller exists
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getCurrentPrjGrpId();
            }

            @Override
            public GroupId getGroupIdCover() {
                return GroupId.Cover;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                return groupIdsOf(getProjectData());
            }

            @Override
            public GroupState getGroupState(final GroupId proposedGrpId) {
                UtilCheck.ResultCheckEmptyAreas result =
                        UtilCheck.checkEmptyAreas(getProjectData().getGroup(proposedGrpId));
                if (result.isGroupEmpty()) {
                    return GroupState.EMPTY;
                } else if (result.isGroupFull()) {
                    return GroupState.FULL;
                }
                return GroupState.PARTIALLY_FILLED;
            }

            @Override
            public String getFormattedPageNumber(final int i) {
                List<GroupId> ids = getGroupIdsOrdered();
                if (i < 0 || i >= ids.size()) {
                    return null;
                }
                // the cover has no number (null): the navigation marks it itself
                return BookEditor.getPageNumbers(ids.get(i), ids.get(ids.size() - 1));
            }

            @Override
            public boolean isGroupMovable(final GroupId grpId) {
                // the cover stays in place
                return grpId != GroupId.Cover;
            }

            @Override
            public boolean isGroupRemovable(final GroupId grpId) {
                return grpId != GroupId.Cover;
            }
        };
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentBook> project) {
        // a checked book goes into the cart, and the screen moves on to the cart
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }
}
