package de.brilaro.cewe.applib.card.ui.task.editor.bars.DnD;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import std.datasource.abstractions.dao.Id;

/**
 * Imports a card design dropped on the card: the engine lays the design out on the card.
 */
public class DnDIHandlerDesign extends ImportHandler {
	/**
	 * The dropped design: the id of its content (the last segment is the design id).
	 */
	public static class DropDesign {
		public final Id designId;

		public DropDesign(Id designId) {
			this.designId = designId;
		}
	}

	public static final DataFlavor DESIGN_FLAVOR = new DataFlavor(DropDesign.class, "design");
	public static final DataFlavor[] FLAVORS = new DataFlavor[]{DESIGN_FLAVOR};

	private final AbsPrjEngineCtrl mPrjEngineController;

	public DnDIHandlerDesign(AbsPrjEngineCtrl prjEngineController) {
		mPrjEngineController = prjEngineController;
	}

	@Override
	public DataFlavor[] getSupportedDataFlavors() {
		return FLAVORS;
	}

	@Override
	public boolean importData(DragSource source, DropTarget dest, Transferable transferable) {
		try {
			return mPrjEngineController.setContent((DropDesign) transferable.getTransferData(DESIGN_FLAVOR));
		} catch (Exception e) {
			e.printStackTrace();
			DefaultFutureManager.showExceptionDialog(mPrjEngineController.getController(), e, null, null, null);
			return false;
		}
	}
}
