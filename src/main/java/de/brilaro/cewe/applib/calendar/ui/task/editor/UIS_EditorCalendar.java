/*
 * Builds the calendar editor screen on the generic editor by supplying its bar controller, engine
 * controller, navigation, price list category and two extra configuration rows for the calendar's
 * start year and month. One CalendarEditor, made lazily by getCalendarEditor, is handed to the
 * engine controller and is later used to rebuild the pages. After a configuration change, the
 * picked year and month are compared with the stored settings. Only a difference starts a
 * background transaction that updates the calendar, followed by an invalidate of the engine
 * controller on the main thread. The navigation keeps every page fixed and numbers the month pages
 * without the cover.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl.PrjEngineCtrlCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars.BarControllerCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import de.brilaro.core.concurrent.Forked;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import std.Result;
import std.datasource.DataSource;

/**
 * Editor for calendar projects: a cover and one page per month, whose order and number are fixed.
 * The colour schemes and layouts of the calendar bars go through the calendar's model editor.
 */
public class UIS_EditorCalendar
        extends UIS_Editor<UIController<?>, WDYActivity, ProjectDocumentCalendar, PrjEngineCtrlCalendar> {

    /**
     * Null until getCalendarEditor first runs; other members read it only through that getter, so
     * it exists whenever they need it.
     */
    private CalendarEditor mModelEditor;
    /**
     * Set by addSpecificsToConfigView and read by onChangedConfigurations without a null check, so
     * the configuration view must be built before a change is reported; the same holds for
     * mStartMonth.
     */
    private Spinner        mStartYear;
    private Spinner        mStartMonth;

    public UIS_EditorCalendar(UIController<?> controller, String userCtx, CWProject<ProjectDocumentCalendar> project,
            boolean showHelpInfo, View... viewUnderlying) throws SwitchingException {
        super(controller, userCtx, project, showHelpInfo, viewUnderlying);
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorCalendar(UIController<?> controller, Bundle savedInstanceState) throws SwitchingException {
        // The project is restored from the saved instance state, and the help info is not shown
        // again when going back.
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    /**
     * The model editor of the calendar, built on first use from the project data and the design
     * styles of the resources (the super constructor already asks for the bars and navigation).
     */
    public CalendarEditor getCalendarEditor() {
        // Made once: later calls return the same instance, so the engine controller and the
        // configuration update work on one editor.
        if (mModelEditor == null) {
            CWMResources res = mController.getCEWE().getModule(CWMResources.class);
            mModelEditor = new CalendarEditor(getProjectData(), res.getFactory());
        }
        return mModelEditor;
    }

    @Override
    protected boolean showActionbarConfigProduct() {
        return true;
    }

    /**
     * The calendar's start: its year (from the year before this one to three years ahead) and its
     * first month.
     */
    @Override
    protected void addSpecificsToConfigView(ViewConfiguration viewConfig) {
        CalendariumSettings settings = getProjectData().getSettings();
        // Month names follow the project's locale and fall back to the device default when the
        // settings have none.
        Locale locale = settings.getLocale() != null ? settings.getLocale() : Locale.getDefault();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        List<Integer> years = new ArrayList<>();
        // The range runs from the earlier of the stored start year and last year up to three years
        // ahead, so an old stored year stays selectable. Example: if this year is Y and the stored
        // start is Y+2, the list is Y-1..Y+3 (five entries) and the selection index is 3; a stored
        // start of Y-4 widens the list to Y-4..Y+3.
        for (int year = Math.min(settings.getStartYear(), thisYear - 1); year <= thisYear + 3; year++) {
            years.add(year);
        }
        mStartYear = spinner(years, years.indexOf(settings.getStartYear()));
        // DateFormatSymbols.getMonths can hold a thirteenth entry, so only the first twelve names
        // are shown; the stored month's id is used as the spinner position.
        mStartMonth = spinner(Arrays.asList(new DateFormatSymbols(locale).getMonths()).subList(0, 12),
                settings.getStartMonth().getId());
        viewConfig.addRow(label(R.string.calendar_start_year), mStartYear);
        viewConfig.addRow(label(R.string.calendar_start_month), mStartMonth);
    }

    /**
     * Shows each item through its toString in a simple spinner row and preselects the given
     * position.
     */
    private <T> Spinner spinner(List<T> items, int selection) {
        Spinner spinner = new Spinner(getContext());
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items));
        spinner.setSelection(selection);
        return spinner;
    }

    private TextView label(int text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        return label;
    }

    /**
     * A new start rebuilds the calendar's pages in the background and shows them.
     */
    @Override
    protected void onChangedConfigurations() {
        super.onChangedConfigurations();
        // A copy is edited so the stored settings stay unchanged until the transaction applies
        // them, and so that equals can tell whether anything changed.
        CalendariumSettings settings = CalendariumSettings.copy(getProjectData().getSettings());
        settings.setStartYear((Integer) mStartYear.getSelectedItem());
        // The spinner position is taken as an index into Month.values(), so the list of month
        // names must keep the enum's order.
        settings.setStartMonth(CalendariumSettings.Month.values()[mStartMonth.getSelectedItemPosition()]);
        // With the same year and month there is no rebuild and no background work.
        if (settings.equals(getProjectData().getSettings())) {
            return;
        }
        Forked.fork(() -> {
            // The update runs in one data source transaction at IsolationLevel.Best; a failed
            // Result is only logged by logErr, and the invalidate below still follows.
            getProject().getData().execute(DataSource.IsolationLevel.Best, tx -> {
                getCalendarEditor().updateCalendar(tx, settings, true);
                return Result.none();
            }).logErr();
            // The redraw is moved back to the main thread after the transaction has finished.
            main.run(() -> getPrjEngineCtrl().invalidate());
        });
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
        // Gets the same CalendarEditor that onChangedConfigurations later updates.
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
                // Counts the groups of the project data, while the ordered ids come from the
                // engine controller, which returns null here before it exists.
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
                // The empty test wins over the full test; a group that is neither counts as
                // PARTIALLY_FILLED.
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
                // Page numbers follow the order of the project data's groups, not the order held
                // by the engine controller.
                return getMonthNumber(groupIdsOf(getProjectData().getGroups()), page);
            }

            @Override
            public boolean isGroupMovable(GroupId id) {
                // Calendar pages stay fixed; this matches PrjEngineCtrlCalendar, whose move and
                // remove methods throw.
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
        // Example: with pages [Cover, m1 … m12], index 1 gives "1" and index 12 gives "12";
        // without a cover, index 0 gives "1". An index that is out of range or points at the cover
        // gives null.
        if (index < 0 || index >= pages.size() || GroupId.Cover.equals(pages.get(index))) {
            return null;
        }
        int number = index + 1;
        // A leading cover shifts every month number down by one.
        if (GroupId.Cover.equals(pages.get(0))) {
            number--;
        }
        return Integer.toString(number);
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentCalendar> project) {
        // a checked calendar goes into the cart, and the screen moves on to the cart
        UtilProject.addProjectToCart(getContext(), project);
        // The next screen is passed as a lambda and is not built here.
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }
}
