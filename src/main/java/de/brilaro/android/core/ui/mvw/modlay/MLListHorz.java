/*
 * Lays out adapter items of varying width in a horizontal row, creating only the views that fall
 * between mLeft and mRight. cacheSizes keeps one width per adapter position in mWidths, filled
 * from obtainViewSize and corrected whenever a child measures differently. layoutNormal drops
 * children that have scrolled out of view, then adds items to the left of the first child and to
 * the right of the last, stepping by cached width plus inner padding. A child whose real width
 * differs from the cache updates the cache through updateWidth. When this happens while filling
 * leftwards, a listener is told the old and new width, and the left fill stops and asks for a
 * relayout.
 */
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

public class MLListHorz extends MLList
{
    private static final boolean DEBUG = false;

    public interface OnChildSizeChangedListener
    {
        public void onChildSizeChangedLeft(int oldSize, int newSize);
    }

    /**
     * Told of width changes that happen while filling leftwards, where items are placed from their
     * right edge.
     */
    private OnChildSizeChangedListener mOnChildSizeChangedListener;

    /**
     * Content size last passed to cacheSizes; childMeasure uses it to build the children's specs.
     */
    private int mParentHeight;
    private int mParentWidth;

    // cache of children widths
    private int[] mWidths;

    /**
     * Out-parameters reused across calls: the two ints receive width and height from
     * obtainViewSize, and the boolean receives obtainView's recycled flag.
     */
    private RefInt mPointerInt1 = new RefInt();
    private RefInt mPointerInt2 = new RefInt();
    private RefBoolean mPointerBoolean1 = new RefBoolean();

    /**
     * Forces the next cacheSizes to rebuild mWidths from scratch; while set, getSpecificItemLeft
     * returns none.
     */
    private boolean mClearWidths = false;
    /**
     * When true, children are cast to IDataLazy, so every child view must implement it.
     */
    private boolean mLoadingChildrenLazy = false;


    /**
     * Set by each fill loop before adding a child, so updateWidth and cacheSizes know whether
     * positions are anchored on the right edge.
     */
    private boolean mIsMovingLeft = false;

    public MLListHorz(ModularViewGroup container)
    {
        super(container);
    }

    @Override
    protected int[] getSupportedGravityModes()
    {
        return new int[]
                { Gravity.FILL, Gravity.FILL_VERTICAL, Gravity.CENTER, Gravity.CENTER_VERTICAL, Gravity.TOP,
                        Gravity.BOTTOM };
    }

    /**
     * Height spec: FILL_PARENT children get exactly the parent height, an unknown parent height
     * (below 1) leaves them unconstrained, and otherwise the parent height is an upper limit.
     */
    @Override
    public void childMeasure(View child, MLListLayoutParams lp)
    {
        final int childHeightSpec;
        if (lp.height == LayoutParams.FILL_PARENT)
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(mParentHeight, MeasureSpec.EXACTLY);
        }
        else if (mParentHeight < 1)
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(mParentHeight, MeasureSpec.AT_MOST);
        }

        // With the default getWidthMeasureSpec the spec is 0, which MeasureSpec reads as
        // UNSPECIFIED with size 0, so children pick their own width.
        int childWidthSpec = getWidthMeasureSpec(lp, mParentWidth);
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * FILL and FILL_VERTICAL need a height to stretch children to, so an UNSPECIFIED height mode
     * is refused.
     */
    @Override
    protected boolean isGravitySupportedWithMeasureModes(int gravity, int widthMode, int heightMode)
    {
        if ((heightMode == MeasureSpec.UNSPECIFIED) && (gravity == Gravity.FILL || (gravity == Gravity.FILL_VERTICAL)))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Unlike the base class, this does not consult the layout creator; the height depends only on
     * whether the gravity fills vertically.
     */
    @Override
    public MLListLayoutParams createLayoutParams()
    {
        if ((mGravity == Gravity.FILL || (mGravity == Gravity.FILL_VERTICAL)))
        {
            return new MLListLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        }
        else
        {
            return new MLListLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Overridable hook for the child width spec; returns 0 here, which is an UNSPECIFIED spec.
     */
    protected int getWidthMeasureSpec(MLListLayoutParams lp, int widthSize)
    {
        return 0;
    }

    /**
     * Adds or reattaches one child and places it at x. Moving right, x is the child's left edge;
     * moving left, x is its right edge, and margins are applied on the matching side.
     */
    private void childAddMeasureLayout(final View child, final int position, int x, boolean isMovingLeft, boolean isRecycled, boolean force)
    {

        // The fill loops always pass force, so every added child is measured again.
        final boolean needsMeasurement = force || child.isLayoutRequested();

        final MLListLayoutParams lp = getLayoutParams(child);
        setPos(child, position);

        // The insert index passed to the group depends on the fill direction, so children stay
        // ordered by position.
        final int originalIndex = isMovingLeft ? -1 : 0;

        // A recycled view whose params say it was added before is reattached instead of added
        // again.
        if (isRecycled && lp.viewAdded)
        {
            // Make sure the recycled view has been added properly
            mMVG.attachViewToParent(child, originalIndex, lp);
            child.invalidate();
        }
        else
        {
            // Add the child
            mMVG.addViewInLayout(child, originalIndex, lp, true);
            lp.viewAdded = true;
        }

        if (needsMeasurement)
        {
            child.forceLayout();
            childMeasure(child, lp);
        }
        else
        {
            mMVG.cleanupLayoutState(child);
        }

        final int childWidth;
        final int childHeight;
        int childTop = 0;

        childWidth = child.getMeasuredWidth();

        // Under a fill gravity the child is stretched to the list height, whatever it measured.
        if ((mGravity == Gravity.FILL) || (mGravity == Gravity.FILL_VERTICAL))
        {
            childHeight = mHeight;
        }
        else
        {
            childHeight = child.getMeasuredHeight();

            // Only centre and bottom move the child down; any other vertical gravity leaves it at
            // the top. With mHeight 100 and a child 40 high, centre gives top 30 and bottom gives
            // top 60.
            switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK)
            {
                case Gravity.CENTER_VERTICAL:
                    childTop = mHeight / 2 - child.getMeasuredHeight() / 2;
                    break;
                case Gravity.BOTTOM:
                    childTop = mHeight - child.getMeasuredHeight();
                    break;
            }
        }

        // Example moving left: x 200, width 50, right margin 5 places the child from 145 to 195.
        if (isMovingLeft)
        {
            child.layout(x - childWidth - lp.rightMargin, childTop, x - lp.rightMargin, childTop + childHeight);
        }
        else
        {
            child.layout(x + lp.leftMargin, childTop, x + childWidth + lp.leftMargin, childTop + childHeight);
        }

        mMVG.restoreState(child);

        if (mOnAddViewListener != null)
        {
            mOnAddViewListener.onAddView(child);
        }

        // Positions 0 and itemCount - 1 trigger the first and last callbacks; with a single item
        // only the first one fires.
        if (mLayoutListener != null)
        {
            if (position == 0)
            {
                mLayoutListener.onAddingFirstChild();
            }
            else if (position == mMVG.getItemCount() - 1)
            {
                mLayoutListener.onAddingLastChild();
            }
        }
    }

    /**
     * Keeps mWidths and the cached totals in step with the adapter and the available size. It
     * first marks the cache stale, then patches widths of children that requested layout, and
     * finally rebuilds the whole array only when it is missing.
     */
    @Override
    protected void cacheSizes(int parentWidth, int parentHeight)
    {
        final int itemCount = mMVG.getItemCount();

        // Only a change of available height or of item count invalidates the widths; a width
        // change just updates mParentWidth.
        if ((mParentHeight != parentHeight) || (mWidths != null && (itemCount != mWidths.length)))
        {
            mClearWidths = true;
        }

        // Stored before any child is measured below, because childMeasure reads these fields.
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;

        if (mClearWidths)
        {
            mWidths = null;
            mClearWidths = false;
        }
        else
        {

            // Only children that asked for layout are measured again, and lazy children that have
            // not finished loading keep their cached width.
            if (mMVG.isLayoutRequested())
            {

                for (int i = 0, count = mVG.getChildCount(); i < count; i++)
                {
                    View v = mVG.getChildAt(i);
                    if (v.isLayoutRequested())
                    {
                        if ((!mLoadingChildrenLazy) || ((IDataLazy) v).hasFinishedLoading())
                        {
                            childMeasure(v, getLayoutParams(v));
                            int pos = getPos(v);
                            if (mWidths[pos] != v.getMeasuredWidth())
                            {
                                int oldWidth = mWidths[pos];

                                mWidths[pos] = v.getMeasuredWidth();
                                // The height is passed as both old and new, so only the width
                                // total shifts; the height total is kept by max in the override.
                                onChildSizeChanged(oldWidth, v.getMeasuredHeight(), v.getMeasuredWidth(), v.getMeasuredHeight());

                                // When moving left, a child that changed its size may need an adjusted x position
                                if (mIsMovingLeft && mOnChildSizeChangedListener != null)
                                { mOnChildSizeChangedListener.onChildSizeChangedLeft(oldWidth, mWidths[pos]); }

                            }

                        }
                    }
                }
            }
        }

        // An existing cache is kept; the rebuild below runs only after a clear or invalidation.
        if (mWidths != null)
        {
            return;
        }

        // With no items mWidths stays null, which makes layoutNormal return early.
        if (itemCount < 1)
        {
            return;
        }

        // Rebuild: the width sums every item plus one inner gap between each pair, and the height
        // is the tallest item. Widths 100, 150 and 80 with gap 10 give 330 + 20 = 350.
        mWidths = new int[itemCount];
        mCachedWidth = 0;
        mCachedHeight = 0;

        for (int i = 0; i < itemCount; ++i)
        {
            mMVG.obtainViewSize(i, mPointerInt1, mPointerInt2);
            mWidths[i] = mPointerInt1.get();
            mCachedWidth += mPointerInt1.get();
            mCachedHeight = Math.max(mCachedHeight, mPointerInt2.get());
        }
        mCachedWidth += mPaddingInner * (itemCount - 1);

    }

    /**
     * Besides resetting the totals, this marks the width cache stale so the next measure rebuilds
     * it.
     */
    @Override
    public void clear()
    {
        super.clear();
        mClearWidths = true;
    }

    /**
     * Keeps the visible children covering mLeft to mRight, anchoring new items on the ones already
     * placed so the row does not jump.
     */
    @Override
    protected void layoutNormal(boolean changed)
    {
        if (mWidths == null)
        {
            // There wasn't a measure first
            return;
        }

        if (mVG.getChildCount() == 0)
        {
            fillList(mLeft, mRight, false);
        }
        else
        {
            // Children are relaid only when both the bounds changed and a layout was requested.
            if (changed && mMVG.isLayoutRequested())
            {
                mMVG.relayoutChildren();
            }

            removeNonVisibleViews();

            if (mVG.getChildCount() == 0)
            {
                fillList(mLeft, mRight, false);
            }
            else
            {
                View first = mMVG.getFirstChild();
                View last = mMVG.getLastChild();

                // The left fill starts at the right edge of the item before the first child, one
                // gap left of it; the right fill starts one gap past the last child.
                fillListLeft(mLeft, first.getLeft() - mPaddingInner, getPos(first) - 1);
                fillListRight(last.getRight() + mPaddingInner, mRight, getPos(last) + 1);

            }
        }
    }

    /**
     * Only a change of the bottom edge since the last pass triggers a full relayout; other changes
     * go through layoutNormal.
     */
    @Override
    protected boolean doRelayout(int left, int top, int right, int bottom, float scale)
    {
        return (mBottomLast != bottom);
    }

    /**
     * Get the calculated left position of an specific position, if it's possible to determine
     */
    @Override
    public Optional<Integer> getSpecificItemLeft(int position)
    {
        // Sums width plus gap for every earlier item after the left padding: left padding 5,
        // widths 100 and 150, gap 10 and position 2 give 5 + 110 + 160 = 275.
        int pos = mPaddingLeft;
        if ((!mClearWidths) && (mWidths != null) && (position < mWidths.length))
        {
            int last = Math.min(position, mWidths.length);
            for (int i = 0; i < last; i++)
            {
                pos += mWidths[i] + mPaddingInner;
            }

            return Optional.some(pos);
        }
        else
        {
            return Optional.none();
        }
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int position)
    {
        // More difficult, has to calculate offset of the height view
        throw new NotYetImplementedException();
    }

    /**
     * Unlike getSpecificItemLeft, this ignores the stale flag and answers from whatever widths are
     * cached.
     */
    public Optional<Integer> getSpecificItemWidth(int position)
    {

        if ((mWidths != null) && (position < mWidths.length))
        {
            return Optional.some(mWidths[position]);
        }
        else
        {
            return Optional.none();
        }
    }


    /**
     * The width total moves by the difference, but the height total can only grow; unlike the base
     * version, the size-changed flag is not raised.
     */
    @Override
    protected void onChildSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight)
    {
        mCachedWidth = mCachedWidth - oldWidth + newWidth;
        mCachedHeight = Math.max(mCachedHeight, newHeight);
    }


    /**
     * A child is removed only when it lies wholly outside mLeft to mRight; partly visible children
     * stay.
     */
    private void removeNonVisibleViews()
    {

        // 1st pass: From Left to right
        View child = mMVG.getFirstChild();
        while ((child != null) && (child.getRight() < mLeft))
        {
            mMVG.removeChild(child);
            child = mMVG.getFirstChild();
        }

        // 2nd pass: From Right to Left
        child = mMVG.getLastChild();
        while ((child != null) && (child.getLeft() > mRight))
        {
            mMVG.removeChild(child);
            child = mMVG.getLastChild();
        }
    }


    /**
     * Builds the row from nothing. It skips the items that end at or before left, then adds
     * children until one starts past right.
     */
    private void fillList(int left, int right, boolean recycle)
    {
        int nextLeft;
        final int itemCount = mMVG.getItemCount();
        View child;

        nextLeft = mPaddingLeft;

        int idx = 0;

        // nextLeft ends up just past the gap after the item at idx, so the loop stops at the first
        // item whose right side reaches past left.
        while ((idx < itemCount))
        {
            nextLeft += mWidths[idx] + mPaddingInner;
            if (nextLeft > left)
            {
                // We reached the left side of the screen
                break;
            }
            idx++;
        }

        // Every item ends before left, so nothing is added and onLayoutFilled is not called.
        if (idx >= itemCount)
        {
            return;
        }
        // Steps back one item so nextLeft is that item's left edge. With widths 100, 100, 100, gap
        // 10, no padding and left 150, the loop stops at idx 1 with nextLeft 220, and this gives
        // 110.
        nextLeft -= (mWidths[idx] + mPaddingInner);

        //loop till obtaining all items
        while (idx < itemCount)
        {
            mIsMovingLeft = false;

            // Advancing uses the width cached after updateWidth, so an item that measured
            // differently still pushes the next one along correctly.
            child = mMVG.obtainView(idx, mPointerBoolean1, recycle, false);
            childAddMeasureLayout(child, idx, nextLeft, false, mPointerBoolean1.get(), true);

            // The size of the child might have changed when it was inserted, use the current one
            updateWidth(child, idx, child.getMeasuredWidth());

            nextLeft += mWidths[idx++] + mPaddingInner;

            if (nextLeft > right)
            {
                break;
            }
        }

        // Reached only when at least one child was added.
        if (mLayoutListener != null)
        {
            mLayoutListener.onLayoutFilled();
        }
    }


    /**
     * Adds items from idx rightwards, with nextLeft as each left edge, while they start at or
     * before right.
     */
    private void fillListRight(int nextLeft, int right, int idx)
    {
        final int itemCount = mMVG.getItemCount();
        View child;

        while (idx < itemCount && nextLeft <= right)
        {

            mIsMovingLeft = false;

            child = mMVG.obtainView(idx, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, idx, nextLeft, false, mPointerBoolean1.get(), true);

            // The size of the child might have changed when it was inserted, use the current one
            updateWidth(child, idx, child.getMeasuredWidth());

            nextLeft += mWidths[idx++] + mPaddingInner;
        }

        // Corner case: the last item ends before the measured width is filled
        if ((getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) > (nextLeft - mPaddingInner) && idx == itemCount)
        {
            // The items ran out and the content ends short of the measured inner width. For
            // example, measured width 500 with no padding and content ending at 400 marks the size
            // changed and lays out again.
            mSizedChanged = true;
            relayout();
        }
    }

    /**
     * Adds items from idx leftwards, with right as each right edge, until an item's right edge
     * reaches prevRight, which is the left bound.
     */
    private void fillListLeft(int prevRight, int right, int idx)
    {
        View child;

        while (idx >= 0 && right > prevRight)
        {
            mIsMovingLeft = true;

            child = mMVG.obtainView(idx, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, idx, right, true, mPointerBoolean1.get(), true);

            // The size of the child might have changed when it was inserted, use the current one
            if (updateWidth(child, idx, child.getMeasuredWidth()))
            {
                // If the position is changed we have to relayout, otherwise the view might go past the right edge of the screen
                relayout();
                // There is a ongoing layout, anything after is futile
                break;
            }

            // Moves to the right edge of the item before, one gap further left.
            right -= mWidths[idx--] + mPaddingInner;
        }
    }


    /**
     * Checks and caches the width of the child view at the given position.
     *
     * @return True when width changed, has to go trough relayout
     */
    private boolean updateWidth(View child, int idx, int width)
    {
        boolean movedLeft = false;

        if (mLoadingChildrenLazy && !((IDataLazy) child).hasFinishedLoading())
        {
            // A view that hasn't finished loading doesn't have the info to change its width.
            return false;
        }

        // When the width differs, the cache, the totals and, when moving left, the listener are
        // all updated; the return value says whether this happened.
        int prevWidth = mWidths[idx];
        if (prevWidth != width)
        {
            mWidths[idx] = width;
            onChildSizeChanged(prevWidth, child.getMeasuredHeight(), width, child.getMeasuredHeight());

            // We need to be moved when the width changes and we are moving left. Otherwise it will be in the wrong position
            if (mIsMovingLeft && mOnChildSizeChangedListener != null)
            {
                mOnChildSizeChangedListener.onChildSizeChangedLeft(prevWidth, width);
            }

            movedLeft = true;
        }

        // fillList and fillListRight ignore this result, since items further right are positioned
        // with the updated width.
        return movedLeft;
    }

    @Override
    public void setLoadingChildrenLazy(boolean isLazy)
    {
        mLoadingChildrenLazy = isLazy;
    }

    public void setOnChildSizeChangedListener(OnChildSizeChangedListener listener)
    {
        mOnChildSizeChangedListener = listener;
    }

    @Override
    protected String getName()
    {
        return "Modular Layout List Horizontal";
    }
}
