/*
 * Builds the greeting card editor screen on the generic editor. It supplies the card bar
 * controller, an engine controller with card callbacks, navigation over the card's sides and a
 * price list category taken from the card's article. One CardEditor, made from the resource
 * factory and the project data, is shared by the engine controller and the navigation's page
 * order. When the edit engine reports a model change, the editor is reset to the project data and
 * the engine redraws. A project that passes the check is added to the cart, and the screen moves
 * on to the cart.
 */
package de.brilaro.cewe.applib.card.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.card.ui.task.editor.bars.BarControllerCard;
import de.brilaro.cewe.applib.card.ui.task.editor.cwprjenginectrl.PrjEngineCtrlCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PEE_CeweCard;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * Editor for greeting cards: the four sides of each card, with its design, its backgrounds and
 * the button that unlocks the inside pages (switches the card to the duplex article).
 */
@SuppressWarnings("unchecked")
public class UIS_EditorCard
        extends UIS_Editor<UIController<?>, WDYActivity, ProjectDocumentCard, PrjEngineCtrlCard> {

    /**
     * Null until getCardEditor first runs; read it only through that getter.
     */
    private CardEditor mCardEditor;

    public UIS_EditorCard(UIController<?> controller, String userCtx, CWProject projectData, boolean showHelpInfo,
                          View... viewUnderlying) throws SwitchingException {
        super(controller, userCtx, projectData, showHelpInfo, viewUnderlying);
        // Makes sure the card editor exists once construction is done, even if nothing has asked
        // for it yet.
        getCardEditor();
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorCard(UIController<?> controller, Bundle savedInstanceState) throws SwitchingException {
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    /**
     * The editor of the card's document, made on first use (the engine controller may ask for it
     * while the screen is still being built).
     */
    public CardEditor getCardEditor() {
        if (mCardEditor == null) {
            mCardEditor = new CardEditor(mController.getCEWE().getModule(CWMResources.class).getFactory(),
                    getProjectData());
        }
        return mCardEditor;
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        try {
            // The price list opens on the first category of the card's article. If there are no
            // categories, or the provider doesn't know the article (logged as a warning), it falls
            // back to ArticleCategory.Card.
            List<ArticleCategory> categories = mController.getCEWE().getModule(CWMResources.class)
                    .getFactory().getArticleProvider().getArticleCategories(getProjectData().getArticleIdAsInt());
            if (!categories.isEmpty()) {
                return categories.get(0);
            }
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(UIS_EditorCard.class).warn("no categories of the card's article", e);
        }
        return ArticleCategory.Card;
    }

    @Override
    protected AbsBarController createBarController(String kind, UIS_Editor editor, DnDViewLayer viewDnDLayer,
                                                   ViewBarTools viewBarTools, DnDContext dnDContext) {
        return new BarControllerCard(this, viewDnDLayer, viewBarTools, dnDContext, getProjectData().getEditorSettings());
    }

    @Override
    protected PrjEngineCtrlCard createPrjEngineCtrl(UIController<?> uiController) {
        // The engine controller gets the same CardEditor as the navigation.
        final PrjEngineCtrlCard res = new PrjEngineCtrlCard(mController, getImageController(), getProject(),
                getCardEditor());
        // The callbacks are set before the controller is returned, so events from the edit engine
        // reach this screen from the first use on.
        res.getEditEngineCard().setCardCallbacks(new PEE_CeweCard.CardSpecificCallbacks() {
            @Override
            public void onDesignSet(Id id) {
                // A new design needs a redraw and a reset of the view matrix.
                res.invalidate();
                res.resetViewMatrix(false);
            }

            @Override
            public void selectDesignInPicker(Design design) {
                // the card editor has no design picker of its own; the design stays as it is
                LoggerFactory.getLogger(UIS_EditorCard.class).info("design kept: " + (design == null ? null : design.getId()));
            }

            @Override
            public void makeUndoSnapshot(HistoryAction action) {
                // Undo snapshots are handed on to the engine controller.
                res.dispatchUndoSnapshot(action);
            }

            @Override
            public void onModelChanged() {
                // the article changed (e.g. to duplex): the inside sides became editable
                getCardEditor().setModel(getProjectData());
                // The redraw comes after setModel, so it works on an editor that already holds the
                // new model.
                res.invalidate();
            }

            @Override
            public void invalidateRenderEngine() {
                res.invalidate();
            }
        });
        return res;
    }

    @Override
    protected IProjectNavigation getPrjNavigation() {
        return new IProjectNavigation() {
            @Override
            public int getGroupCount() {
                // Counts the project data's groups, while the order comes from the card editor.
                return getProjectData().getGroups().size();
            }

            @Override
            public GroupId getCurrentGrpId() {
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getCurrentPrjGrpId();
            }

            @Override
            public GroupId getGroupIdCover() {
                // The exterior front is always reported as the cover, whatever groups the card
                // has.
                return GroupId.Exterior_Front0;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                List<GroupId> ids = new ArrayList<>();
                for (Group group : getCardEditor().getGroups()) {
                    ids.add(group.getId());
                }
                return ids;
            }

            @Override
            public GroupState getGroupState(GroupId proposedGrpId) {
                // The empty test wins over the full test; a side that is neither counts as
                // PARTIALLY_FILLED.
                UtilCheck.ResultCheckEmptyAreas result = UtilCheck.checkEmptyAreas(getProjectData().getGroup(proposedGrpId));
                if (result.isGroupEmpty()) {
                    return GroupState.EMPTY;
                } else if (result.isGroupFull()) {
                    return GroupState.FULL;
                }
                return GroupState.PARTIALLY_FILLED;
            }

            @Override
            public String getFormattedPageNumber(int i) {
                // Numbers start at 1 and count the cover too: index 0 gives "1" and index 3 gives
                // "4".
                return (i + 1) + "";
            }

            @Override
            public boolean isGroupMovable(GroupId grpId) {
                // The sides of a card can neither be moved nor removed.
                return false;
            }

            @Override
            public boolean isGroupRemovable(GroupId grpId) {
                return false;
            }
        };
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentCard> project) {
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }
}
