package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

import std.Optional;

/**
 * A MvwLayout which arranges its children in a vertical line. Simultaneously every child
 * gets a fixed height which will be respected
 */
public class MLListVertFixedSize extends MLList {
	private static final boolean DEBUG = false;

	/**
	 * Every row occupies mChildHeight plus mPaddingInner, whatever the child's measured height.
	 */
	private int mChildWidth;
	private int mChildHeight;

	private RefBoolean mPointerBoolean1 = new RefBoolean();

	public MLListVertFixedSize(ModularViewGroup modularViewGroup) {
		super(modularViewGroup);
	}

	public void setChildSize(int width, int height) {
		mChildWidth = width;
		mChildHeight = height;
	}

	@Override
	protected int[] getSupportedGravityModes() {
		return new int[] {
				Gravity.FILL,
				Gravity.FILL_HORIZONTAL,
				Gravity.CENTER,
				Gravity.CENTER_HORIZONTAL,
				Gravity.LEFT,
				Gravity.RIGHT,
		};
	}

	@Override
	public void childMeasure(View child, MLListLayoutParams lp) {
		// Width is exact for MATCH_PARENT or fill gravity, and capped otherwise. Height works the
		// same way against mChildHeight, with FILL_VERTICAL included. A width or child height
		// below 1 leaves that dimension unspecified.
		child.measure(
				lp.width == LayoutParams.MATCH_PARENT || mGravity == Gravity.FILL || mGravity == Gravity
						.FILL_HORIZONTAL ?
						(mWidth < 1 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
								: MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY)) :
						(mWidth < 1 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
								: MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.AT_MOST)),
				lp.height == LayoutParams.MATCH_PARENT || mGravity == Gravity.FILL || mGravity == Gravity
						.FILL_VERTICAL ?
						(mChildHeight < 1 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
								: MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.EXACTLY)) :
						(mChildHeight < 1 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
								: MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.AT_MOST))
		);
	}

	private void childAddMeasureLayout(View child, int pos, int offset, boolean childAddAtTop,
			boolean childIsAdded, boolean measureNeeded) {
		// Fetch the child's layout parameters
		boolean needsLayout = measureNeeded || child.isLayoutRequested();
		MLListLayoutParams lp = getLayoutParams(child);
		setPos(child, pos);

		// Check if the child can be attached to the ModularViewGroup or if it needs to be added
		int index = childAddAtTop ? -1 : 0;
		if (childIsAdded && lp.viewAdded) {
			mMVG.attachViewToParent(child, index, lp);
			child.invalidate();
		}
		else {
			mMVG.addViewInLayout(child, index, lp, true);
			lp.viewAdded = true;
		}

		// Child layouting
		if (needsLayout) {
			child.forceLayout();
			childMeasure(child, lp);
		}
		else {
			mMVG.cleanupLayoutState(child);
		}

		// X Bound layout
		int left = 0;
		// FILL and FILL_HORIZONTAL match no case and keep left at 0. CENTER masks to
		// CENTER_HORIZONTAL.
		switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.LEFT:
				left = 0;
				break;
			case Gravity.CENTER_HORIZONTAL:
				left = (mWidth / 2) - (child.getMeasuredWidth() / 2);
				break;
			case Gravity.RIGHT:
				left = mWidth - child.getMeasuredWidth();
				break;
		}

		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();

		// Calculate the child's layout according to the addition direction
		left += mPaddingLeft;
		if (childAddAtTop) {
			// The child is centred in a slot of mChildHeight. Going up with offset 200, top
			// padding 10, slot 100 and height 60, it lands at 130 to 190, centred in the slot 110
			// to 210.
			int top = offset + (mPaddingTop + (height / 2) - (mChildHeight / 2));
			int bottom = top - height - lp.bottomMargin;

			top = top - lp.bottomMargin;
			child.layout(left, bottom, left + width, top);
		}
		else {
			// Going down with the same numbers, the slot is 210 to 310 and the child lands at 230
			// to 290.
			int top = offset + (mPaddingTop - (height / 2) + (mChildHeight / 2));
			int bottom = top + height + lp.topMargin;

			top += lp.topMargin;
			child.layout(left, top, left + width, bottom);
		}
		mMVG.restoreState(child);

		// Notify listeners
		if (mOnAddViewListener != null) {
			mOnAddViewListener.onAddView(child);
		}
		if (mLayoutListener != null) {
			if (pos == 0) {
				mLayoutListener.onAddingFirstChild();
			}
			else if (pos == mMVG.getItemCount() - 1) {
				mLayoutListener.onAddingLastChild();
			}
		}
	}

	@Override
	public void cacheSizes(int parentWidth, int parentHeight) {
		if (mMVG.isLayoutRequested()) {
			final int count = mVG.getChildCount();
			// An mWidth below 1 makes childMeasure leave the width unspecified for this remeasure.
			mWidth = -1;
			for (int i = 0; i < count; i++) {
				final View child = mVG.getChildAt(i);
				if (child.isLayoutRequested()) {
					childMeasure(child, getLayoutParams(child));
				}
			}
		}

		final int itemCount = mMVG.getItemCount();
		mCachedWidth = mChildWidth;
		// E.g. 3 items, slot 100, gap 8: 3 * 108 - 8 = 316. With no items this yields
		// -mPaddingInner.
		mCachedHeight = (itemCount * (mChildHeight + mPaddingInner)) - mPaddingInner;
	}

	@Override
	protected void layoutNormal(boolean changed) {
		if (mVG.getChildCount() == 0) {
			// If there is no single child drawn, just fill the list.
			fillList(mTop, mBottom, false);
		}
		else {
			// Here a pending layout request relayouts the whole list instead of refilling around
			// the present children.
			if (mMVG.isLayoutRequested()) {
				relayout();
			}
			else {
				// Detect the invisible views and move that items in the top and the bottom in the pool
				removeNonVisibleViews();

				// If all views have been removed by the cleanup ... just fill the list again!
				if (mVG.getChildCount() == 0) {
					fillList(mTop, mBottom, false);
				}
				else {
					// Refill the list up and down
					final View firstChild = mMVG.getFirstChild();
					final View lastChild = mMVG.getLastChild();
					// Upward filling starts from the first child's slot top less one gap. Downward
					// filling starts at the slot after the last child, (pos + 1) * (slot + gap).
					fillListUp(
							mTop,
							getPos(firstChild) * (mChildHeight + mPaddingInner) - mPaddingInner, // Undo padding for offset search
							getPos(firstChild) - 1
					);
					fillListDown(
							getPos(lastChild) * (mChildHeight + mPaddingInner) + mChildHeight + mPaddingInner,
							mBottom,
							getPos(lastChild) + 1);
				}
			}
		}
	}

	private void removeNonVisibleViews() {
		// Move the items at the top into the pool
		View child = mMVG.getFirstChild();
		// Visibility comes from the slot index, not the child's bounds. A row leaves at the top
		// once its slot bottom, less top padding, is above mTop, and at the bottom once its slot
		// top is below mBottom.
		while (child != null && ((getPos(child) * (mChildHeight + mPaddingInner)) + (mChildHeight) - mPaddingTop) < mTop) {
			mMVG.removeChild(child);
			child = mMVG.getFirstChild();
		}

		// Move the items at the bottom into the pool
		child = mMVG.getLastChild();
		while (child != null && (getPos(child) * (mChildHeight + mPaddingInner)) > mBottom) {
			mMVG.removeChild(child);
			child = mMVG.getLastChild();
		}
	}

	private void fillList(int top, int bottom, boolean childIsAdded) {
		final int itemCount = mMVG.getItemCount();

		// Find the first child to draw
		int pos = (top + mPaddingTop + mPaddingInner) / (mChildHeight + mPaddingInner) - 1;
		if (pos < 0) {
			pos = 0;
		}
		int childOffset = pos * (mChildHeight + mPaddingInner);

		if (pos >= itemCount) {
			return;
		}

		// Put the first child on "axe"
		while (pos < itemCount) {
			View child = mMVG.obtainView(pos, mPointerBoolean1, childIsAdded, false);

			childAddMeasureLayout(child, pos, childOffset, false, mPointerBoolean1.get(), true);


			// Increase the offset
			childOffset += mChildHeight + mPaddingInner;

			// The child crossing bottom is still laid out.
			if (childOffset > bottom) {
				break;
			}
			pos++;
		}
		if (mLayoutListener != null) {
			mLayoutListener.onLayoutFilled();
		}
	}

	private void fillListDown(int top, int bottom, int pos) {
		// Renamed to make all the item based list code comparable!
		int childOffset = top;

		final int itemCount = mMVG.getItemCount();
		while (pos < itemCount && childOffset <= bottom) {
			View child = mMVG.obtainView(pos, mPointerBoolean1, false, false);
			childAddMeasureLayout(child, pos, childOffset, false, mPointerBoolean1.get(), true);

			// Increase the offset
			childOffset = childOffset + mChildHeight + mPaddingInner;
			pos++;
		}
	}

	private void fillListUp(int top, int bottom, int pos) {
		// Renamed to make all the item based list code comparable!
		int childOffset = bottom;

		while (pos >= 0 && childOffset > top) {
			View child = mMVG.obtainView(pos, mPointerBoolean1, false, false);
			childAddMeasureLayout(child, pos, childOffset, true, mPointerBoolean1.get(), true);

			// Decrease the offset
			childOffset = childOffset - mChildHeight - mPaddingInner;
			pos--;
		}
	}

	@Override
	public void setLoadingChildrenLazy(boolean loadingChildrenLazy) {
		// Lazy loading children is ignored by this layout
	}

	public int getChildHeight() {
		return mChildHeight;
	}

	@Override
	public Optional<Integer> getSpecificItemLeft(int position) {
		// Vertical lists doesn't support left alignments...
		throw new NotYetImplementedException();
	}

	@Override
	public Optional<Integer> getSpecificItemTop(int position) {
		// Fixed size rows doesn't support checking at all...
		throw new NotYetImplementedException();
	}

	@Override
	protected String getName() {
		return "Modular Layout List Vertical Fixed Size";
	}
}
