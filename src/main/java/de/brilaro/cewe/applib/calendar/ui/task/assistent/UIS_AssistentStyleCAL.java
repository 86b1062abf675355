package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.utils.UtilStylePreviews;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * The calendar styles of the assistant, as far as the app start wires them into the management
 * console.
 */
public final class UIS_AssistentStyleCAL {
    private UIS_AssistentStyleCAL() {
    }

    /**
     * wire up {@link ViewManagementConsole#sRenderCalendarStyles}
     */
    public static void setupManagementConsole() {
        ViewManagementConsole.sRenderCalendarStyles = UIS_AssistentStyleCAL::renderAllStyleTemplates;
    }

    /**
     * Saves the previews of all calendar styles onto the device's storage.
     */
    public static void renderAllStyleTemplates(UIController controller) {
        UtilStylePreviews.saveStylePreviews(controller, ArticleCategory.Calendar, "calendar");
    }
}
