/*
 * Sets up the single-page editor for advent calendar projects. The shared base class supplies the
 * bars, the fixed-page navigation and the cart step, while this class supplies the price-list
 * category and an engine controller built around an advent-calendar document editor. Both
 * constructors end in the same super call; the restoring one first reads the project back from the
 * saved state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl.PrjEngineCtrlAdventCalendar;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * Editor for advent calendars: their one page.
 */
public class UIS_EditorAdventCalendar extends UIS_EditorSinglePage<ProjectDocumentAdventCalendar, PrjEngineCtrlAdventCalendar> {

    public UIS_EditorAdventCalendar(UIController controller, String userCtx, CWProject<ProjectDocumentAdventCalendar> project,
                                    boolean showHelpInfo, View... viewUnderlying) throws SwitchingException {
        // The base class keeps this category and returns it as the section the price list opens
        // at.
        super(controller, userCtx, project, showHelpInfo, ArticleCategory.AdventCalendar, viewUnderlying);
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorAdventCalendar(UIController controller, Bundle savedInstanceState) throws SwitchingException {
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    @Override
    protected PrjEngineCtrlAdventCalendar createPrjEngineCtrl(UIController uiController) {
        // Each call wraps the project's current document in a new AdventCalendarEditor for the
        // engine controller.
        return new PrjEngineCtrlAdventCalendar(uiController, getImageController(), getProject(),
                new AdventCalendarEditor(getProjectData()));
    }
}
