/*
 * Export handler for drags from the effect bar. Using the pressed handler's item position and
 * view, it fills one reused DnDTransferableEffect with the adapter's effect and a preview wrapper,
 * and returns null when there is no valid press.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.IBarDnD;
import de.brilaro.core.log.Log;

public class DnDEHandlerViewEffectbar extends ExportHandler {
	private final IBarDnD mDndBar;
	/**
	 * A single transferable, created in the constructor and refilled on each drag, so every call
	 * returns the same object.
	 */
	private DnDTransferableEffect mTrans;
	private DnDViewSimple mDnDView;

	public DnDEHandlerViewEffectbar(IBarDnD dndBar) {
		super(dndBar.getView().getContext());
		mTrans = new DnDTransferableEffect();
		mDndBar = dndBar;

	}

	@Override
	public Transferable createTransferable(DragSource source) {
		Integer itemPos = mDndBar.getPressedHandler().getPressedItemPosition();
		View pressedView = mDndBar.getPressedHandler().getPressedView();
		// A press with no position, a negative position or no view yields null instead of a
		// transferable.
		if ((itemPos == null) || (itemPos < 0) || (pressedView == null)) {
			Log.d(getClass(), "Something went wrong ... A transferable for Image Container Export Handler could not have been created");
			return null;
		}
		else {
			// Precondition: the adapter must hold AdapterEffects.Effect items, or this cast throws
			// ClassCastException.
			AdapterEffects.Effect data = (AdapterEffects.Effect) mDndBar.getAdapter().getItem(itemPos);

			// If the pressed view cannot draw itself as a drag preview, the wrapper from the last
			// drag is kept, or null is passed on the first drag.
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

}
