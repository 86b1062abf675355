package de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;

/**
 * The layout filter of the calendar: the product's layouts or the project's own, as by default.
 */
class LayoutFilterDataProviderCalendar extends LayoutFilterLayoutFilterDataProviderBase {

    LayoutFilterDataProviderCalendar(BarControllerCalendar barController) {
        super(barController);
    }
}
