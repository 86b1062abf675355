/*
 * Applies a dropped color scheme to the project, either to all pages or to one page. The drop
 * section reported through droppedInSection is remembered and then read when importData runs, so
 * the section must arrive before the data. Any failure during import is printed, shown in an
 * exception dialog through the controller and reported as false.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableBackground;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

/**
 * Handles the drop of a calendar color scheme as background. Depending on the drop section the
 * background is applied to all pages or to one page only.
 */
public class DnDIBackground extends ImportHandler implements ViewDragTargets.IDragTargets {

    public final static DataFlavor[] FLAVORS = {DnDTransferableBackground.BACKGROUND_FLAVOR};

    private final AbsPrjEngineCtrl mPrjEngineController;
    /**
     * Holds the last reported section and stays null until droppedInSection is first called.
     */
    private ViewDragTargets.DropSection mDroppedSelection;

    public DnDIBackground(AbsPrjEngineCtrl projectEngineController) {
        mPrjEngineController = projectEngineController;
    }

    @Override
    public DataFlavor[] getSupportedDataFlavors() {
        return FLAVORS;
    }

    /**
     * The transfer data is cast to BackgroundColorScheme, so any other payload fails with a cast
     * exception. That exception ends up in the catch block. If mDroppedSelection is still null,
     * the switch throws, and the same dialog-and-false path is taken. Any other section leaves the
     * scheme's flag as it was before.
     */
    @Override
    public boolean importData(DragSource source, DropTarget target, Transferable t) {
        try {
            if (t instanceof DnDTransferableBackground) {
                AdapterCalendarColorSchemes.BackgroundColorScheme uri = (AdapterCalendarColorSchemes.BackgroundColorScheme) t
                        .getTransferData(DnDTransferableBackground.BACKGROUND_FLAVOR);

                switch (mDroppedSelection) {
                case BACKGROUND_FOR_ALL:
                    uri.setForAllPages(true);
                    break;
                case BACKGROUND_FOR_ONE:
                    uri.setForAllPages(false);
                    break;
                default:
                    break;
                }

                // The scheme object itself carries the all-pages flag to setContent, so the flag
                // is set just before this call. The return value is passed on unchanged.
                return mPrjEngineController.setContent(uri);
            } else {
                throw new UnsupportedOperationException("unsupported transferable: " +
                        t.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            DefaultFutureManager.showExceptionDialog(mPrjEngineController.getController(), e, null,
                    null, null);
        }
        return false;
    }

    @Override
    public void droppedInSection(ViewDragTargets.DropSection dropSection) {
        // Only the latest section is kept; every call replaces the previous one.
        mDroppedSelection = dropSection;
    }
}
