/*
 * Export handler for drags from the layout bar. It turns the pressed adapter item, a layout
 * Template, into one reused DnDTransferableLayout together with a preview wrapper around the
 * pressed view, and yields null when the press is missing or invalid.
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
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.log.Log;

public class DnDEHandlerViewLayoutbar extends ExportHandler {
	private final IBarDnD mDndBar;
	/**
	 * Created once and refilled on every drag, so callers all receive the same instance.
	 */
	private DnDTransferableLayout mTrans;
	private DnDViewSimple mDnDView;

	public DnDEHandlerViewLayoutbar(IBarDnD dndBar) {
		super(dndBar.getView().getContext());
		mTrans = new DnDTransferableLayout();
		mDndBar = dndBar;
	}

	@Override
	public Transferable createTransferable(DragSource source) {
		Integer itemPos = mDndBar.getPressedHandler().getPressedItemPosition();
		View pressedView = mDndBar.getPressedHandler().getPressedView();
		// A null or negative item position, or no pressed view, means no valid press, and null is
		// returned.
		if ((itemPos == null) || (itemPos < 0) || (pressedView == null)) {
			Log.d(getClass(), "Something went wrong ... A transferable for Image Container Export Handler could not have been created");
			return null;
		}
		else {
			// Precondition: the adapter must hold Template items; any other item type makes this
			// cast throw ClassCastException.
			Template data = (Template) mDndBar.getAdapter().getItem(itemPos);

			// The preview wrapper is created on the first DnDAbleView press and reused after that;
			// a pressed view of another kind leaves the previous wrapper in place.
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
