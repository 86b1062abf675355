package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl.PrjEngineCtrlCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars.BarControllerCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for calendar projects: a cover and one page per month, whose order and number are fixed.
 * The colour schemes and layouts of the calendar bars go through the calendar's model editor.
 */
public class UIS_EditorCalendar
        extends UIS_Editor<UIController<?>, WDYActivity, ProjectDocumentCalendar, PrjEngineCtrlCalendar> {

    private CalendarEditor mModelEditor;

    public UIS_EditorCalendar(UIController<?> controller, String userCtx, CWProject<ProjectDocumentCalendar> project,
            boolean showHelpInfo, View... viewUnderlying) throws SwitchingException {
        super(controller, userCtx, project, showHelpInfo, viewUnderlying);
    }

    /**
     * The model editor of the calendar, built on first use from the project data and the design
     * styles of the resources (the super constructor already asks for the bars and navigation).
     */
    public CalendarEditor getCalendarEditor() {
        if (mModelEditor == null) {
            CWMResources res = (CWMResources) mController.getCEWE().getModule(CWMResources.class);
            mModelEditor = new CalendarEditor(getProjectData(), res.getFactory().getStyleProvider());
        }
        return mModelEditor;
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return ArticleCategory.Calendar;
    }

    @Override
    protected AbsBarController createBarController(String uiContext, UIS_Editor uiEditor, DnDViewLayer viewLayer,
            ViewBarTools viewBarTools, DnDContext dnDContext) {
        return new BarControllerCalendar(this, viewLayer, viewBarTools, dnDContext,
                getProjectData().getEditorSettings());
    }

    @Override
    protected PrjEngineCtrlCalendar createPrjEngineCtrl(UIController<?> uiController) {
        return new PrjEngineCtrlCalendar(uiController, getImageController(), getProject(), getCalendarEditor());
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
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getGroupIdsOrdered();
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
                return getMonthNumber(groupIdsOf(getProjectData().getGroups()), page);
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
                // calendars without a cover start with January's page
                return getProjectData().getGroup(GroupId.Cover) != null ? GroupId.Cover : null;
            }
        };
    }

    private static List<GroupId> groupIdsOf(List<Group> groups) {
        List<GroupId> ids = new ArrayList<>();
        for (Group g : groups) {
            ids.add(g.getId());
        }
        return ids;
    }

    /**
     * The label of the page at index in the navigation: the month pages are numbered from 1 in page
     * order, the cover has none (null, the navigation marks it itself).
     */
    static String getMonthNumber(List<GroupId> pages, int index) {
        if (index < 0 || index >= pages.size() || GroupId.Cover.equals(pages.get(index))) {
            return null;
        }
        int number = index + 1;
        if (GroupId.Cover.equals(pages.get(0))) {
            number--;
        }
        return Integer.toString(number);
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentCalendar> project) {
        // a checked calendar goes into the cart, and the screen moves on to the cart
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }
}
