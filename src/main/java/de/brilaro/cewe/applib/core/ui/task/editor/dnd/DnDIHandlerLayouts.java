/*
 * Accepts drops that carry a layout and applies them through the project engine controller to the
 * drop section last reported to this handler. droppedInSection stores the section and importData
 * reads it, so the section has to be reported before the import; otherwise importData passes null
 * or the section from an earlier drop. Any failure is printed, shown in an exception dialog, and
 * reported as false.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.core.lang.Assert;

public class DnDIHandlerLayouts extends ImportHandler implements ViewDragTargets.IDragTargets {
    /**
     * Only the layout flavor is offered, so the drag framework should hand this handler layout
     * transferables alone.
     */
    public static final DataFlavor[] FLAVORS = {DnDTransferableLayout.LAYOUT_FLAVOR};
    private final AbsPrjEngineCtrl   mPrjEngineController;
    private       ViewDragTargets.DropSection mDropSection;


    public DnDIHandlerLayouts(AbsPrjEngineCtrl prjEngineCtrl) {
        mPrjEngineController = prjEngineCtrl;
    }

    @Override
    public DataFlavor[] getSupportedDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean importData(DragSource source, DropTarget dropTarget, Transferable transferable) {
        try {
            if (!(transferable instanceof DnDTransferableLayout)) {
                // A transferable of any other type is turned into an error so that it takes the
                // same catch path as engine failures.
                throw new Assert.AssertionFailedError("Expecting layouts here!");
            }

            return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableLayout.LAYOUT_FLAVOR), mDropSection);
        } catch (Exception e) {
            e.printStackTrace();
            DefaultFutureManager.showExceptionDialog(mPrjEngineController.getController(), e, null, null, null);
            return false;
        }
    }

    @Override
    public void droppedInSection(ViewDragTargets.DropSection dropSection) {
        mDropSection = dropSection;
    }
}
