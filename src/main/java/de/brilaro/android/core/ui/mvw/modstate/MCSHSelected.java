package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;

/**
 * Modular Custom Scroll view State Handler that handles around selected views inside a view group
 * 
 */
public class MCSHSelected extends MCSHBasic implements ExtendedOnGestureListener {

	private View mSelectedView;
	/**
	 * The item id is the real selection; mSelectedView only caches its view and is valid only
	 * while its id matches.
	 */
	private Integer mSelectedViewItemId = null;
	/*
	 * item id restored as selection when all states are cleared
	 */
	private Integer mDefaultSelection = null;
	private Integer mPositionToSelect = null;

	private MCSHPressed mPressedHandler;

	/**
	 * Constructor
	 * 
	 * @param pModularViewGroup
	 * @param pModularPressedHandler .. the assigned {@link MCSHPressed} instance. This is required to ask for the last pressed {@link View}.
	 */
	public MCSHSelected(ModularViewGroup pModularViewGroup, MCSHPressed pModularPressedHandler) {
		super(pModularViewGroup);
		mPressedHandler = pModularPressedHandler;
	}

	/**
	 * Returns the selected {@link View}. If no {@link View} is selected, or the selected {@link View} has been recycled for another item, null
	 * is returned.
	 */
	public View getSelectedView() {
		if (mSelectedView == null)
			return null;

		if (mSelectedViewItemId == null)
			return null;

		// A differing id means the view was recycled for another item, so the cached reference is
		// dropped while the item id stays selected.
		if (mSelectedView.getId() != mSelectedViewItemId.intValue()) {
			mSelectedView = null;
			return null;
		}
		return mSelectedView;
	}

	/**
	 * Returns the {@link Integer} representation of the selected {@link View}s item id. If nothing is selected, null is returned.
	 */
	public Integer getSelectedItemId() {
		return mSelectedViewItemId;
	}

	/**
	 * Returns the {@link Integer} representation of the selected {@link View}s item position. If nothing is selected and no position is pending
	 * for selection, null is returned.
	 */
	public Integer getSelectedItemPosition() {
		if (mSelectedViewItemId == null) {
			if (mPositionToSelect != null) {
				return mPositionToSelect;
			} else
				return null;
		}
		return mMVG.getViewPositionByItemId(mSelectedViewItemId);
	}

	@Override
	public void restoreState(View pViewToInflate) {
		if (mPositionToSelect != null) {
			int position = mMVG.getViewPositionByItemId(pViewToInflate.getId());
			// While a position is pending, the view at that position becomes selected; every other
			// view still goes through the item-id check below.
			if (mPositionToSelect == position) {
				mPositionToSelect = null;
				pViewToInflate.setSelected(true);
				mSelectedView = pViewToInflate;
				mSelectedViewItemId = pViewToInflate.getId();
				return;
			}
		}
		// if there is a last selected item was set, check if it
		// is the current viewToPrepare
		if (mSelectedViewItemId != null && pViewToInflate.getId() == mSelectedViewItemId) {
			pViewToInflate.setSelected(true);
			mSelectedView = pViewToInflate;
		} else {
			// if not, always unselect
			pViewToInflate.setSelected(false);
			// if this view was also selected previously, reset the reference
			if (pViewToInflate == mSelectedView) {
				// and remove the previous selected view
				mSelectedView = null;

			}
		}
	}

	/**
	 * Only the id and the pending position are copied, not the view; the view is picked up again
	 * through restoreState(View).
	 */
	public void restoreState(MCSHSelected pMCSHSelected) {
		mSelectedViewItemId = pMCSHSelected.mSelectedViewItemId;
		mPositionToSelect = pMCSHSelected.mPositionToSelect;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The tapped view comes from the pressed handler; a null view leaves the tap unconsumed.
		return onSingleTapUpOnView(e, mPressedHandler.getLastPressedView());
	}

	@Override
	public boolean onSingleTapUpOnView(MotionEvent e, View pTappedView) {
		if (pTappedView != null) {

			// Tapping the already selected item reports a click and does not change the selection.
			if (mSelectedViewItemId != null && pTappedView.getId() == mSelectedViewItemId) {
				/*
				 * for example to restore the button states for a selected button
				 */
				dispatchOnClickSelected(pTappedView);
			} else {
				deselectLast();

				pTappedView.setSelected(true);
				// The old view is kept before it is overwritten so listeners get both views.
				View lastSelectedView = mSelectedView;
				mSelectedView = pTappedView;
				mSelectedViewItemId = pTappedView.getId();
				dispatchOnSelectionChanged(lastSelectedView, pTappedView);
			}

			return true;
		}
		return false;
	}

	/**
	 * Sets the view with the given {@link Integer} representation of the selected item position as selected.
	 * 
	 * @param pPosition
	 *            the selected items position .. for example in the adapter
	 * @return return true if selection was performed successfully, false means the position is remembered and will be selected when its
	 *         {@link View} gets restored
	 */
	public boolean selectByItemPosition(int pPosition) {
		Integer viewId = mMVG.getViewIdByItemPosition(pPosition);
		if (viewId == null) {
			// The pending position is reported by getSelectedItemPosition only while no item id is
			// selected.
			mPositionToSelect = pPosition;
			return false;
		}
		return selectByItemId(viewId);
	}

	/**
	 * Sets the view with the given {@link Integer} representation of the selected item id as selected.
	 * 
	 * @param pViewItemId
	 * @return true if the item was already selected or its {@link View} was found and selected, false if no {@link View} with this id is
	 *         currently attached
	 */
	public boolean selectByItemId(int pViewItemId) {

		// if the desired item was already selected just return our acceptance
		if (mSelectedViewItemId != null && pViewItemId == mSelectedViewItemId) {
			// An already selected id returns without touching its view.
			return true;
		}

		deselectLast();

		// The id is stored before the lookup so that restoreState selects the view once it gets
		// attached, even when this call returns false.
		mSelectedViewItemId = pViewItemId;

		View newSelectedView = mVG.findViewById(pViewItemId);
		if (newSelectedView == null) {
			return false;
		}
		mSelectedView = newSelectedView;
		mSelectedView.setSelected(true);
		return true;
	}

	/**
	 * Deselects the last selected {@link View} and sets the selected ItemId to null.
	 * 
	 */
	public void deselect() {
		deselectLast();
		mSelectedViewItemId = null;
		mSelectedView = null;
	}

	private void deselectLast() {

		// if there is a previous selectedView, reset selected state and
		// remove from holding
		if (mSelectedViewItemId != null) {
			// The cached view is looked up again if it is missing or was recycled for another
			// item.
			if (mSelectedView == null || mSelectedView.getId() != mSelectedViewItemId) {
				mSelectedView = mVG.findViewById(mSelectedViewItemId);
			}
			if (mSelectedView != null) {
				mSelectedView.setSelected(false);
			} else {
				/*
				 * the previously selected view could not be found, so deselect all currently attached children
				 */
				int count = mVG.getChildCount();
				for (int i = 0; i < count; i++) {
					mVG.getChildAt(i).setSelected(false);
				}
			}

		}
	}

	@Override
	public boolean isAllowedToClearAllStates() {
		return true;
	}

	@Override
	public void clearAllStates() {
		// clear only the selection. Selection will be restored when or if recycled
		mSelectedView = null;
		// Clearing falls back to mDefaultSelection, which may be null and leave nothing selected.
		mSelectedViewItemId = mDefaultSelection;

	}

	@Override
	public void destroy() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/*
	 * EXTENDED ONGESTURE LISTENER IMPLEMENTATION FOR SELECTEDHANDLER ONLY
	 */

	@Override
	public View getLastPressedView() {
		return null;
	}

	@Override
	public boolean canTellLastPressedView() {
		// This handler never tracks pressed views; it asks MCSHPressed instead.
		return false;
	}

	/**
	 * The interface {@link MCSHSelectedListener} handles
	 * <ul>
	 * <li>selection changes of an item in the adapter,</li>
	 * <li>clicks on an already selected item, for example to restore the button states for a selected button. Skipped if no item previously
	 * selected.</li>
	 * </ul>
	 */
	public static interface MCSHSelectedListener {
		public void onSelectionChanged(View pNewView, int pNewItemPosition, View pOldView, int pOldItemPosition);

		public void onClickedSelected(View pViewToInflate, int pItemPosition);
	}

	private ArrayList<MCSHSelectedListener> mListener;

	private void dispatchOnSelectionChanged(View pOldView, View pNewView) {
		Integer newPosition = mMVG.getViewPositionByItemId(pNewView.getId());
		if (mListener == null || newPosition == null)
			return;

		if (pOldView == null || pOldView.getId() != pNewView.getId()) {
			// if old view has same id, selection was not changed by ui
			// without a previously selected view the old position is -1
			int oldPosition = pOldView == null ? -1 : mMVG.getViewPositionByItemId(pOldView.getId());
			for (final MCSHSelectedListener l : mListener) {
				l.onSelectionChanged(pNewView, newPosition, pOldView, oldPosition);
			}
		}
	}

	private void dispatchOnClickSelected(View pViewToInflate) {
		Integer position = mMVG.getViewPositionByItemId(pViewToInflate.getId());
		if (mListener == null || position == null)
			return;
		for (final MCSHSelectedListener l : mListener) {
			l.onClickedSelected(pViewToInflate, position);
		}
	}

	/**
	 * Registers the {@link MCSHSelectedListener} to be invoked when selection was/will be changed.
	 * Will be skipped if selection has not changed.
	 */
	public void registerListner(MCSHSelectedListener pSelectionChangedRecevier) {
		if (mListener == null)
			mListener = new ArrayList<MCSHSelected.MCSHSelectedListener>();
		// Duplicates are not checked, so a listener registered twice is notified twice, and one
		// unregister removes only one entry.
		mListener.add(pSelectionChangedRecevier);
	}

	/**
	 * Unregisters the {@link MCSHSelectedListener} from listening to this {@link ExtendedOnGestureListener}.
	 */
	public void unregisterListener(MCSHSelectedListener pSelectionChangedRecevier) {
		if (mListener == null)
			return;
		mListener.remove(pSelectionChangedRecevier);
	}

	/**
	 * Unregisters every {@link MCSHSelectedListener} from listening to this {@link ExtendedOnGestureListener}.
	 */
	public void clearListener() {
		if (mListener == null)
			return;
		mListener.clear();
	}

}
