/*
 * Import handler that accepts only background drops and hands them to the project engine
 * controller. droppedInSection stores the drop section, and importData passes the dropped data
 * together with that section to the controller's setContent. Any failure, including an unexpected
 * transferable type, is caught, printed and shown in an exception dialog, and the drop is reported
 * as not imported.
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

public class DnDIHandlerBackgrounds extends ImportHandler implements ViewDragTargets.IDragTargets {
	/**
	 * The only flavor this handler accepts: the background flavor of DnDTransferableBackground.
	 */
	public static final DataFlavor[] FLAVORS = new DataFlavor[]{DnDTransferableBackground.BACKGROUND_FLAVOR};
	private final AbsPrjEngineCtrl mPrjEngineController;
	/**
	 * Starts null and keeps the last reported section until the next report, so droppedInSection
	 * must run before importData for the right section to be used.
	 */
	private ViewDragTargets.DropSection mDropSection;

	public DnDIHandlerBackgrounds(AbsPrjEngineCtrl prjEngineController) {
		mPrjEngineController = prjEngineController;
	}

	@Override
	public DataFlavor[] getSupportedDataFlavors() {
		return FLAVORS;
	}

	@Override
	public boolean importData(DragSource source, DropTarget dest, Transferable transferable) {
		try{
			if(transferable instanceof DnDTransferableBackground){
				// The result of setContent is returned as the import result, so the controller
				// decides whether the drop succeeded.
				return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableBackground.BACKGROUND_FLAVOR), mDropSection);
			}
			// Any other transferable type raises an assertion error, which the catch below turns
			// into an error dialog and a false result.
			throw new Assert.AssertionFailedError("Expecting backgrounds here!");
		}catch (Exception e){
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
