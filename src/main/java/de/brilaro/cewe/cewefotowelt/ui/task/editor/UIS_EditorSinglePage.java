package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.print_creative.BarControllerPrintCreative;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor of the products made of a fixed number of single pages (posters, photoscreens, wall
 * decorations: one page; postcards: picture and address side): the pages can be neither moved nor
 * removed, and layouts and backgrounds go onto a page's full cut plane as on a creative print.
 * Products give their engine controller and the category the price list opens at.
 */
@SuppressWarnings("unchecked")
public abstract class UIS_EditorSinglePage<PrjDoc extends ProjectDocument, PrjEngineCtrl extends AbsPrjEngineCtrl<PrjDoc>>
        extends UIS_Editor<UIController, ActivityCeweFotowelt, PrjDoc, PrjEngineCtrl> {

    private final ArticleCategory mCategory;

    protected UIS_EditorSinglePage(UIController controller, String userCtx, CWProject<PrjDoc> project,
                                   boolean showHelpInfo, ArticleCategory category, View... viewUnderlying)
            throws SwitchingException {
        super(controller, userCtx, project, showHelpInfo, viewUnderlying);
        mCategory = category;
    }

    /**
     * The price list opens at the section of the product.
     */
    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return mCategory;
    }

    @Override
    protected AbsBarController createBarController(String kind, UIS_Editor editor, DnDViewLayer viewDnDLayer,
                                                   ViewBarTools viewBarTools, DnDContext dnDContext) {
        return new BarControllerPrintCreative(this, viewDnDLayer, viewBarTools, dnDContext,
                getProjectData().getEditorSettings());
    }

    @Override
    protected IProjectNavigation getPrjNavigation() {
        return new IProjectNavigation() {

            @Override
            public GroupId getCurrentGrpId() {
                // null until the engine controller exists
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getCurrentPrjGrpId();
            }

            @Override
            public int getGroupCount() {
                return getProjectData().getGroups().size();
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                List<GroupId> ids = new ArrayList<>();
                for (Group group : getProjectData().getGroups()) {
                    ids.add(group.getId());
                }
                return ids;
            }

            @Override
            public GroupState getGroupState(GroupId grp) {
                UtilCheck.ResultCheckEmptyAreas result = UtilCheck.checkEmptyAreas(getProjectData().getGroup(grp));
                if (result.isGroupEmpty()) {
                    return GroupState.EMPTY;
                } else if (result.isGroupFull()) {
                    return GroupState.FULL;
                }
                return GroupState.PARTIALLY_FILLED;
            }

            @Override
            public String getFormattedPageNumber(int page) {
                return (page + 1) + "";
            }

            @Override
            public boolean isGroupMovable(GroupId id) {
                return false;
            }

            @Override
            public boolean isGroupRemovable(GroupId id) {
                return false;
            }

            @Override
            public GroupId getGroupIdCover() {
                // the (picture side of the) page
                return GroupId.Page0;
            }
        };
    }

    @Override
    protected void onCheckSuccess(CWProject<PrjDoc> project) {
        // a checked project goes into the cart, and the screen moves on to the cart
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }
}
