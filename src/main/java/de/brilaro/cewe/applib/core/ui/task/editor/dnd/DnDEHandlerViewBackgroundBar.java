/*
 * Export handler for drags from the background bar. It reads the pressed item position and pressed
 * view from the bar's pressed handler. It then fills a single DnDTransferableBackground, reused
 * for every drag, with the adapter item and a preview wrapper. No transferable is produced when
 * the press is missing or invalid, or when the item is marked IUnexportable.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.IBarDnD;
import de.brilaro.core.log.Log;

public class DnDEHandlerViewBackgroundBar extends ExportHandler {
	private final IBarDnD mDndBar;
	/**
	 * Created once in the constructor; each drag overwrites its content and returns the same
	 * instance.
	 */
	private DnDTransferableBackground mTrans;
	private DnDViewSimple mDnDView;

	public DnDEHandlerViewBackgroundBar(IBarDnD dndBar) {
		super(dndBar.getView().getContext());
		mTrans = new DnDTransferableBackground();
		mDndBar = dndBar;
	}

	@Override
	public Transferable createTransferable(DragSource source) {
		Integer itemPos = mDndBar.getPressedHandler().getPressedItemPosition();
		View pressedView = mDndBar.getPressedHandler().getPressedView();
		// A null or negative position, or a missing pressed view, means no valid press, so null is
		// returned and no drag data is produced.
		if ((itemPos == null) || (itemPos < 0) || (pressedView == null)) {
			Log.d(getClass(), "Something went wrong ... A transferable for Image Container Export Handler could not have been created");
			return null;
		}
		Object pressedItem = mDndBar.getAdapter().getItem(itemPos);
		// Items implementing the marker interface IUnexportable are refused by returning null.
		if (pressedItem instanceof IUnexportable) {
			return null;
		} else {
			Object data = mDndBar.getAdapter().getItem(itemPos);

			// Only a pressed view that is a DnDAbleView updates the preview. Otherwise the wrapper
			// from an earlier drag is passed on, or null on the first drag.
			if (pressedView instanceof DnDAbleView) {
				DnDAbleView view = (DnDAbleView) pressedView;
				if (mDnDView == null) {
					mDnDView = new DnDViewSimple(mContext, view);
				} else {
					mDnDView.setDnDAble(view);
				}
			}
			mTrans.set(data, mDnDView);
			return mTrans;
		}
	}

	@Override
	public boolean canExport(DragSource source, DropTarget target) {
		// Always returns false, whatever the source and target.
		return false;
	}

	/**
	 * Marker interface with no members: adapter items that implement it cannot be dragged from the
	 * background bar.
	 */
	public static interface IUnexportable {

	}

}
