package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import de.brilaro.android.core.ui.model.IDataLazy;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import std.Optional;

/**
 * A MvwLayout which arranges its children in a vertical line. The supported gravity modes are
 * {@link Gravity#FILL}, {@link Gravity#FILL_HORIZONTAL}, {@link Gravity#CENTER},
 * {@link Gravity#CENTER_HORIZONTAL}, {@link Gravity#LEFT} and {@link Gravity#RIGHT}.
 */
public class MLListVert extends MLList {
    private static final boolean DEBUG = false;

    /**
     * Reused out-parameters: obtainViewSize writes an item's width into mPointerInt1 and its
     * height into mPointerInt2.
     */
    private RefInt mPointerInt1 = new RefInt();
    private RefInt mPointerInt2 = new RefInt();
    private RefBoolean mPointerBoolean1 = new RefBoolean();

    private int mParentWidth; // Last cached parent width
    private int mParentHeight; // Last cached parent height

    /**
     * Indexed by item position. Null until cacheSizes runs with at least one item. cacheSizes
     * discards it when its length no longer matches the item count.
     */
    private int[] mHeights; // The heights of the children
    private boolean mClearHeights = false; // Flag to clear heights

    private boolean mLoadingChildrenLazy = false; // Flag if the children are loading lazy
    private OnChildSizeChangedListener mOnChildSizeChangedListener;

    private boolean mIsMovingTop = false; // Flag if move top should trigger ui changes of the parent

    public MLListVert(ModularViewGroup modularViewGroup) {
        super(modularViewGroup);
    }

    @Override
    protected int[] getSupportedGravityModes() {
        return new int[]{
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
        // MATCH_PARENT gets exactly the parent width. Anything else is capped at the parent width,
        // or left unspecified while no parent width is known yet (below 1).
        child.measure(lp.width == LayoutParams.MATCH_PARENT ?
                        MeasureSpec.makeMeasureSpec(mParentWidth, MeasureSpec.EXACTLY) :
                        (mParentWidth < 1 ? MeasureSpec.makeMeasureSpec(0,
                                MeasureSpec.UNSPECIFIED)
                                : MeasureSpec.makeMeasureSpec(mParentWidth,
                                MeasureSpec.AT_MOST)),
                getHeightMeasureSpec(lp, mParentHeight));
    }

    /**
     * A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so by default children choose their own
     * height.
     */
    protected int getHeightMeasureSpec(MLListLayoutParams lp, int parentHeight) {
        return 0;
    }

    @Override
    protected boolean isGravitySupportedWithMeasureModes(int gravity,
                                                         int widthMeasureSpecMode, int heightMeasureSpecMode) {
        // Fill gravity is refused when the width is unspecified, as there is no width to fill.
        return widthMeasureSpecMode != MeasureSpec.UNSPECIFIED
                || (gravity != Gravity.FILL && gravity != Gravity.FILL_HORIZONTAL);
    }

    @Override
    public MLListLayoutParams createLayoutParams() {
        if (mGravity == Gravity.FILL || mGravity == Gravity.FILL_HORIZONTAL) {
            return new MLListLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        }

        return new MLListLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private void childAddMeasureLayout(View child, int pos, int offset, boolean childAddAtTop, boolean childIsAdded,
                                       boolean measureNeeded) {
        // Fetch the child's layout parameters
        boolean needsLayout = measureNeeded || child.isLayoutRequested();
        MLListLayoutParams lp = getLayoutParams(child);
        setPos(child, pos);

        // Check if the child can be attached to the ModularViewGroup or if it needs to be added
        int index = childAddAtTop ? -1 : 0;
        // A child that was already added once is reattached without a new layout request.
        // Otherwise it is added and marked, so the next reuse can take the reattach path.
        if (childIsAdded && lp.viewAdded) {
            mMVG.attachViewToParent(child, index, lp);
            child.invalidate();
        } else {
            mMVG.addViewInLayout(child, index, lp, true);
            lp.viewAdded = true;
        }

        // Child layouting
        if (needsLayout) {
            // forceLayout makes measure run even when the spec equals the child's last one.
            child.forceLayout();
            childMeasure(child, lp);
        } else {
            mMVG.cleanupLayoutState(child);
        }

        int left = 0;
        int width = 0;
        int height = child.getMeasuredHeight();

        // Check if the gravity is allowed to alter the position and size. If not ... set pos 0 and
        // size of the whole list. Else calculate the left position according to gravity.
        if (mGravity == Gravity.FILL || mGravity == Gravity.FILL_HORIZONTAL) {
            left = 0;
            width = mWidth;
        } else {
            width = child.getMeasuredWidth();
            // Gravity.CENTER masks to CENTER_HORIZONTAL here. Any other horizontal value keeps
            // left at 0.
            switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT:
                    left = 0;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    // E.g. list width 300, child width 101: left = 150 - 50 = 100.
                    left = (mWidth / 2) - (child.getMeasuredWidth() / 2);
                    break;
                case Gravity.RIGHT:
                    left = mWidth - child.getMeasuredWidth();
                    break;
            }
        }

        // Calculate the child's layout according to the addition direction
        if (childAddAtTop) {
            // Going up, offset is the lower edge: offset 500, height 80, bottom margin 4 gives 416
            // to 496.
            int top = offset - height - lp.bottomMargin;
            int bottom = offset - lp.bottomMargin;
            child.layout(left, top, left + width, bottom);
        } else {
            // Going down, offset is the upper edge: offset 500, top margin 4, height 80 gives 504
            // to 584.
            int top = offset + lp.topMargin;
            int bottom = offset + height + lp.topMargin;
            child.layout(left, top, left + width, bottom);
        }
        mMVG.restoreState(child);

        // Notify listeners
        if (mOnAddViewListener != null) {
            mOnAddViewListener.onAddView(child);
        }
        if (mLayoutListener != null) {
            // With a single item only onAddingFirstChild fires.
            if (pos == 0) {
                mLayoutListener.onAddingFirstChild();
            } else if (pos == mMVG.getItemCount() - 1) {
                mLayoutListener.onAddingLastChild();
            }
        }
    }

    @Override
    protected synchronized void cacheSizes(int parentWidth, int parentHeight) {
        final int itemCount = mMVG.getItemCount();

        // A new parent width may change every child's height, and a changed item count leaves the
        // array indices stale. Both force a rebuild.
        if (mParentWidth != parentWidth || (mHeights != null && itemCount != mHeights.length)) {
            mClearHeights = true;
        }

        mParentWidth = parentWidth;
        mParentHeight = parentHeight;

        if (mClearHeights) {
            mHeights = null;
            mClearHeights = false;
        } else {
            // While the cache is kept, only children that requested layout are remeasured. Lazy
            // children still loading are skipped, so a placeholder height never overwrites the
            // cached one.
            if (mMVG.isLayoutRequested()) {
                final int count = mVG.getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = mVG.getChildAt(i);
                    if (child.isLayoutRequested()) {
                        if (mLoadingChildrenLazy) {
                            if (!((IDataLazy) child).hasFinishedLoading()) {
                                continue;
                            }
                        }
                        childMeasure(child, getLayoutParams(child));

                        int pos = getPos(child);
                        if (mHeights[pos] != child.getMeasuredHeight()) {
                            int oldHeight = mHeights[pos];

                            mHeights[pos] = child.getMeasuredHeight();

                            onChildSizeChanged(child.getMeasuredWidth(), oldHeight,
                                    child.getMeasuredWidth(), child.getMeasuredHeight());

                            // Reported only while the last fill went upward; fillListUp sets this
                            // flag and fillListDown clears it.
                            if (mIsMovingTop) {
                                // On Scroll
                                if (mOnChildSizeChangedListener != null) {
                                    mOnChildSizeChangedListener.onChildSizeChangedTop(oldHeight,
                                            child.getMeasuredHeight());
                                }
                            }
                        }
                    }
                }
            }
        }

        if (mHeights == null) {
            // If the list is not initialized there may still be an item count which is greater
            // than zero.
            if (itemCount < 1) {
                return;
            }

            // Heights start as obtainViewSize estimates and are replaced by measured heights as
            // children are laid out. Heights 40, 60 and 50 with inner padding 8 give 150 + 2 * 8 =
            // 166.
            mHeights = new int[itemCount];
            mCachedWidth = 0;
            mCachedHeight = 0;

            for (int i = 0; i < itemCount; ++i) {
                // Get view size;
                mMVG.obtainViewSize(i, mPointerInt1, mPointerInt2);

                mHeights[i] = mPointerInt2.get();
                mCachedWidth = Math.max(mCachedWidth, mPointerInt1.get());
                mCachedHeight += mPointerInt2.get();

            }
            mCachedHeight += mPaddingInner * (itemCount - 1);
        }
    }

    @Override
    public void clear() {
        super.clear();
        // The clear is deferred: the next cacheSizes drops the heights, and getSpecificItemTop
        // reports none until then.
        mClearHeights = true;
    }

    @Override
    protected void layoutNormal(boolean changed) {
        // Nothing can be placed before cacheSizes has built the heights.
        if (mHeights == null) {
            return;
        }

        if (mVG.getChildCount() == 0) {
            // If there is no single child drawn ... just fill the list.
            fillList(mTop, mBottom, false);
        } else {

            // Detect the invisible views and move that items in the top and the bottom in the pool
            removeNonVisibleViews();

            // Check if the parent ModularViewGroup or the child is invalid ... then layout the children
            if (changed && mMVG.isLayoutRequested()) {
                mMVG.relayoutChildren();
            }

            // If all views have been removed by the cleanup ... just fill the list again!
            if (mVG.getChildCount() == 0) {
                fillList(mTop, mBottom, false);
            } else {
                // Refill the list up and down
                final View firstChild = mMVG.getFirstChild();
                final View lastChild = mMVG.getLastChild();

                // Each side continues one inner gap beyond the outermost child, starting with the
                // neighbouring position.
                fillListUp(mTop, firstChild.getTop() - mPaddingInner, getPos(firstChild) - 1);
                fillListDown(lastChild.getBottom() + mPaddingInner, mBottom, getPos(lastChild) + 1);
            }
        }
    }

    @Override
    protected boolean doRelayout(int l, int t, int r, int b, float scrollX) {
        // Only a change of the right edge forces a relayout. The other arguments are ignored.
        if (mRightLast != r) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int position) {
        int ret = mPaddingTop;

        // Returns none while a clear is pending or the position is beyond the cache. A negative
        // position yields mPaddingTop.
        if (mClearHeights || mHeights == null || position >= mHeights.length) {
            return Optional.none();
        }

        // Helper to calculate how much item heights have been collected in the past
        int counter = 0; // Counts how many items have been looked up
        int stop = Math.min(position, mHeights.length);

        // E.g. top padding 10, heights 40 and 60, inner padding 8: position 2 starts at 10 + 48 +
        // 68 = 126.
        while (counter < stop) {
            ret += mHeights[counter] + mPaddingInner;
            ++counter;
        }

        return Optional.some(ret);
    }

    @Override
    public Optional<Integer> getSpecificItemLeft(int position) {
        // Vertical lists doesn't support left alignments...
        throw new NotYetImplementedException();
    }

    public Optional<Integer> getSpecificItemHeight(int position) {
        if (mHeights == null || position >= mHeights.length) {
            return Optional.none();
        } else {
            return Optional.some(mHeights[position]);
        }
    }

    @Override
    protected void onChildSizeChanged(int oldVisualWidth, int oldChildHeight,
                                      int newVisualWidth, int newChildHeight) {
        // The cached width only grows. The height shifts by the difference, e.g. a total of 166
        // with a child going from 60 to 90 becomes 196.
        mCachedWidth = Math.max(mCachedWidth, newVisualWidth);
        mCachedHeight += -oldChildHeight + newChildHeight;
    }

    private void removeNonVisibleViews() {
        // Move the items at the top into the pool
        View child = mMVG.getFirstChild();
        // Stops at the first visible child, so only children at the ends are removed.
        while (child != null && (child.getBottom() - mPaddingTop) < mTop) {
            mMVG.removeChild(child);
            child = mMVG.getFirstChild();
        }

        // Move the items at the bottom into the pool
        child = mMVG.getLastChild();
        while (child != null && (child.getTop() - mPaddingTop) > mBottom) {
            mMVG.removeChild(child);
            child = mMVG.getLastChild();
        }
    }

    private void fillList(int top, int bottom, boolean childIsAdded) {
        // Clamped so a grown item count cannot index past the cached heights.
        final int itemCount = Math.min(mMVG.getItemCount(), mHeights.length);

        // Find the first child to draw
        int pos = 0;
        int childOffset = mPaddingTop;

        // Finds the first item whose end, gap included, passes top, then rewinds to that item's
        // start. With top padding 10, heights 40 and 60, gap 8 and top 70: item 0 ends at 58 and
        // item 1 at 126, so filling starts at item 1 with offset 58.
        while (pos < itemCount) {
            childOffset += mHeights[pos] + mPaddingInner;
            if (childOffset > top) {
                break;
            }
            ++pos;
        }

        // When top lies beyond every item, nothing is added and onLayoutFilled is not called.
        if (pos >= itemCount) {
            return;
        }

        // Offset the child for the for-loop
        childOffset -= mHeights[pos] + mPaddingInner;

        // Put the first child on "axe"
        while (pos < itemCount) {
            View child = mMVG.obtainView(pos, mPointerBoolean1, childIsAdded, false);

            childAddMeasureLayout(child, pos, childOffset, false, mPointerBoolean1.get(),
                    true);

            // Handle size changes of laid out children in this filling loop. Only check for
            // changes if the child has finished loading ...
            if ((!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading())
                    && mHeights[pos] != child.getMeasuredHeight()) {
                int oldHeight = mHeights[pos];
                mHeights[pos] = child.getMeasuredHeight();
                onChildSizeChanged(child.getMeasuredWidth(), oldHeight, child.getMeasuredWidth(),
                        child.getMeasuredHeight());

                if (mIsMovingTop) {
                    // On Scroll
                    if (mOnChildSizeChangedListener != null) {
                        mOnChildSizeChangedListener.onChildSizeChangedTop(oldHeight,
                                child.getMeasuredHeight());
                    }
                }
            }

            // Increase the offset
            childOffset += mHeights[pos] + mPaddingInner;

            // The child crossing bottom is still laid out, so the last row may be only partly
            // visible.
            if (childOffset > bottom) {
                break;
            }
            ++pos;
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
            // Size changes found while filling downward are not reported to the listener.
            mIsMovingTop = false;
            View child = mMVG.obtainView(pos, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, pos, childOffset, false, mPointerBoolean1.get(), true);

            // updateHeight will handle and call the onVisualChange Method
            updateHeight(child, pos, child.getMeasuredHeight());

            // Increase the offset
            childOffset = childOffset + mHeights[pos] + mPaddingInner;
            ++pos;
        }

        // Only after the last item: when the content ends above the inner height, the size is
        // flagged as changed and a relayout corrects the scroll position.
        if (childOffset - mPaddingInner < getMeasuredHeight() - getPaddingTop() - getPaddingBottom() && pos == itemCount) {
            // Fix scrollY ... the content view is not filling the whole container

            mSizedChanged = true;
            relayout();
        }
    }


    private void fillListUp(int top, int bottom, int pos) {
        // Renamed to make all the item based list code comparable!
        int childOffset = bottom;

        while (pos >= 0 && childOffset > top) {
            mIsMovingTop = true;
            View child = mMVG.obtainView(pos, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, pos, childOffset, true, mPointerBoolean1.get(), true);

            // updateHeight will handle and call the onVisualChange Method
            if (updateHeight(child, pos, child.getMeasuredHeight())) {
                // The style has changed ... relayout and don't finish drawing.
                relayout();
                break;
            }

            // Decrease the offset
            childOffset = childOffset - mHeights[pos] - mPaddingInner;
            --pos;
        }
    }

    /**
     * Returns true only when the cached height was replaced. Lazy children still loading always
     * return false.
     */
    private boolean updateHeight(View child, int pos, int newHeight) {
        // Check if the item has to be layouted again
        if (mLoadingChildrenLazy) {
            if (!((IDataLazy) child).hasFinishedLoading()) {
                // Only check for changes if the child has finished loading ...
                return false;
            }
        }
        // ... check if the cached size of the child has changed
        if (mHeights[pos] == newHeight) {
            return false;
        }
        int oldHeight = mHeights[pos];
        mHeights[pos] = newHeight;
        onChildSizeChanged(child.getMeasuredWidth(), oldHeight, child.getMeasuredWidth(),
                newHeight);

        if (mIsMovingTop) {
            // On Scroll
            if (mOnChildSizeChangedListener != null) {
                mOnChildSizeChangedListener.onChildSizeChangedTop(oldHeight, newHeight);
            }
        }
        return true;
    }

    /**
     * Enables the support for children which are loading in an async matter. The children have to
     * implement the {@link IDataLazy} interface to let the {@link MLListVert} know which children
     * should be measured and which not.
     *
     * @param loadingChildrenLazy true if the children are loading lazy
     */
    @Override
    public void setLoadingChildrenLazy(boolean loadingChildrenLazy) {
        mLoadingChildrenLazy = loadingChildrenLazy;
    }

    public void setOnChildSizeChangedListener(OnChildSizeChangedListener listener) {
        mOnChildSizeChangedListener = listener;
    }

    public interface OnChildSizeChangedListener {
        void onChildSizeChangedTop(int oldHeight, int newHeight);
    }

    @Override
    protected String getName() {
        return "Modular Layout List Vertical";
    }
}
