/*
 * Lays out adapter items in a horizontal row of equal slots, each mChildWidth wide with
 * mPaddingInner between them. A slot's left edge is index * (mChildWidth + mPaddingInner), so
 * positions come from arithmetic rather than from a width cache. Each child is centred in its slot
 * by its measured width. setChildSize must be called before layout, because fillList divides by
 * the slot width plus the gap. measure sizes the whole row from the item count, and layoutNormal
 * removes off-screen children and fills around the rest, as in the variable-width list.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

import std.Optional;

public class MLListHorzFixedSize extends MLList
{
    private static final boolean DEBUG = false;

    private RefBoolean mPointerBoolean1 = new RefBoolean();

    /**
     * Slot size set by setChildSize. The width is the horizontal step between items and the height
     * becomes the cached content height.
     */
    private int mChildWidth;
    private int mChildHeight;

    public MLListHorzFixedSize(ModularViewGroup container)
    {
        super(container);
    }

    /**
     * A width below 1 makes childMeasure leave child widths unconstrained.
     */
    public void setChildSize(int width, int height)
    {
        mChildWidth = width;
        mChildHeight = height;
    }


    @Override
    protected int[] getSupportedGravityModes()
    {
        return new int[]
                { Gravity.FILL, Gravity.FILL_VERTICAL, Gravity.CENTER, Gravity.CENTER_VERTICAL, Gravity.TOP,
                        Gravity.BOTTOM };
    }

    @Override
    public void childMeasure(View child, MLListLayoutParams lp)
    {
        // Width spec
        int childWidthSpec;
        // Non-filling children may be narrower than the slot; filling ones, by params or by FILL
        // or FILL_HORIZONTAL gravity, are forced to the slot width.
        if ((lp.width != LayoutParams.FILL_PARENT) && ((mGravity != Gravity.FILL) && (mGravity != Gravity.FILL_HORIZONTAL)))
        {
            if (mChildWidth < 1)
            {
                childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            else
            {
                childWidthSpec = MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.AT_MOST);
            }
        }
        else
        {
            if (mChildWidth < 1)
            {
                childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            else
            {
                childWidthSpec = MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY);
            }
        }

        // Height spec
        int childHeightSpec;
        // The height limit is the list's measured height, not mChildHeight. During measure it is
        // -1, so children measured in cacheSizes get an UNSPECIFIED height.
        if ((lp.height != LayoutParams.FILL_PARENT) && ((mGravity != Gravity.FILL) && (mGravity != Gravity.FILL_VERTICAL)))
        {
            if (mHeight < 1)
            {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            else
            {
                childHeightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.AT_MOST);
            }
        }
        else
        {
            if (mHeight < 1)
            {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            else
            {

                childHeightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
            }
        }

        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Places one child in the slot that starts or ends at x, shifted by the left padding. Top
     * padding and vertical gravity set its top offset.
     */
    private void childAddMeasureLayout(final View child, final int pos, int x, boolean isMovingLeft, boolean isRecycled, boolean force)
    {

        final boolean needsMeasurement = force || child.isLayoutRequested();

        final MLListLayoutParams lp = getLayoutParams(child);
        setPos(child, pos);

        // The insert index depends on the fill direction, so children stay ordered by position.
        final int originalIndex = isMovingLeft ? -1 : 0;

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
        int childTopOffset = 0;

        childHeight = child.getMeasuredHeight();

        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK)
        {
            case Gravity.CENTER_VERTICAL:
                childTopOffset = mHeight / 2 - child.getMeasuredHeight() / 2;
                break;
            case Gravity.BOTTOM:
                childTopOffset = mHeight - child.getMeasuredHeight();
                break;
        }

        // Half the difference between the actual width and the fixed item width
        int halfItemWidth = (child.getMeasuredWidth() / 2) - (mChildWidth / 2);

        // The shift centres the child in its slot. With a slot of 100 and a child of 80 it is 40 -
        // 50 = -10, so moving right the child spans x + 10 to x + 90. Integer halving can put odd
        // widths one pixel off centre.
        childWidth = child.getMeasuredWidth();

        // Unlike the variable-width list, the top padding is added here, so gravity offsets count
        // from inside the padding.
        childTopOffset += mPaddingTop;

        if (isMovingLeft)
        {
            x += mPaddingLeft;
            x += halfItemWidth;
            child.layout(x - childWidth - lp.rightMargin, childTopOffset, x - lp.rightMargin, childTopOffset + childHeight);
        }
        else
        {
            x += mPaddingLeft;
            x -= halfItemWidth;
            child.layout(x + lp.leftMargin, childTopOffset, x + childWidth + lp.leftMargin, childTopOffset + childHeight);
        }

        mMVG.restoreState(child);

        if (mOnAddViewListener != null)
        {
            mOnAddViewListener.onAddView(child);
        }

        if (mLayoutListener != null)
        {
            if (pos == 0)
            {
                mLayoutListener.onAddingFirstChild();
            }
            else if (pos == mMVG.getItemCount() - 1)
            {
                mLayoutListener.onAddingLastChild();
            }
        }
    }


    /**
     * Re-measures children that asked for layout, then sizes the row from the item count. Five
     * items of 100 with gap 10 give 5 * 110 - 10 = 540, while the height is always mChildHeight.
     */
    @Override
    protected void cacheSizes(int widthSize, int heightSize)
    {
        if (mMVG.isLayoutRequested())
        {

            int count = mVG.getChildCount();

            mHeight = -1;

            for (int i = 0; i < count; i++)
            {
                View child = mVG.getChildAt(i);
                if (child.isLayoutRequested())
                {
                    childMeasure(child, getLayoutParams(child));
                }
            }
        }

        int itemCount = mMVG.getItemCount();
        mCachedWidth = (mChildWidth + mPaddingInner) * itemCount - mPaddingInner;
        mCachedHeight = mChildHeight;
    }


    /**
     * A requested layout while children exist triggers a full relayout instead of incremental
     * filling.
     */
    @Override
    protected void layoutNormal(boolean changed)
    {
        if (mVG.getChildCount() == 0)
        {
            fillList(mLeft, mRight, false);
        }
        else
        {
            if (mMVG.isLayoutRequested())
            {
                relayout();
            }
            else
            {
                removeNonVisibleViews();

                if (mVG.getChildCount() == 0)
                {
                    fillList(mLeft, mRight, false);
                }
                else
                {
                    View first = mMVG.getFirstChild();
                    View last = mMVG.getLastChild();
                    // The left fill bound is the right edge of the slot before the first child.
                    // With a step of 110, gap 10 and first position 3 it is 330 - 10 = 320, which
                    // is 2 * 110 + 100.
                    fillListLeft(mLeft, getPos(first) * (mChildWidth + mPaddingInner) - mPaddingInner, getPos(first) - 1);
                    // This equals (last position + 1) times the step, the left edge of the next
                    // slot.
                    fillListRight(getPos(last) * (mChildWidth + mPaddingInner) + mChildWidth + mPaddingInner, mRight, getPos(last) + 1);
                }
            }
        }
    }


    /**
     * Visibility is judged by slot edges computed from positions, not by the child's actual
     * bounds.
     */
    private void removeNonVisibleViews()
    {

        // 1st pass: From Left to right
        View child = mMVG.getFirstChild();
        while ((child != null) && ((getPos(child) * (mChildWidth + mPaddingInner) + mChildWidth) < mLeft))
        {
            mMVG.removeChild(child);
            child = mMVG.getFirstChild();
        }

        // 2nd pass: From Right to Left
        child = mMVG.getLastChild();
        while ((child != null) && ((getPos(child) * (mChildWidth + mPaddingInner)) > mRight))
        {
            mMVG.removeChild(child);
            child = mMVG.getLastChild();
        }
    }

    private void fillList(int left, int right, boolean recycle)
    {
        int childPos;
        int mePos;
        View child;

        // Calculate position of the first item in view
        int itemCount = mMVG.getItemCount();
        // Finds the slot that covers left, then starts one before it. With left 250, gap 10, width
        // 100 and no padding, 260 / 110 = 2, minus 1 gives slot 1, so one off-screen slot may be
        // added.
        childPos = ((left + mPaddingLeft + mPaddingInner) / (mChildWidth + mPaddingInner)) - 1;
        if (childPos < 0)
        {
            childPos = 0;
        }
        // Slot positions exclude the left padding, which childAddMeasureLayout adds when placing
        // the child.
        mePos = (mChildWidth + mPaddingInner) * childPos;

        // A start past the last item means nothing to add, and onLayoutFilled is skipped.
        if (childPos >= itemCount)
        {
            return;
        }

        while (childPos < itemCount)
        {
            child = mMVG.obtainView(childPos, mPointerBoolean1, recycle, false);

            childAddMeasureLayout(child, childPos, mePos, false, mPointerBoolean1.get(), true);

            mePos += mChildWidth + mPaddingInner;

            // We are done filling
            if (mePos > right)
            {
                // The item whose next slot would start past right is the last one added.
                break;
            }

            childPos++;
        }

        if (mLayoutListener != null)
        {
            mLayoutListener.onLayoutFilled();
        }
    }

    /**
     * left is the next slot's left edge; items are added while they start at or before right.
     */
    private void fillListRight(int left, int right, int childPos)
    {
        View child;
        final int itemCount = mMVG.getItemCount();

        while (childPos < itemCount && left <= right)
        {
            child = mMVG.obtainView(childPos, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, childPos, left, false, mPointerBoolean1.get(), true);
            left += mChildWidth + mPaddingInner;
            childPos++;
        }
    }

    /**
     * right is the current slot's right edge, and filling stops once it reaches leftEdge or
     * position 0 has been added.
     */
    private void fillListLeft(int leftEdge, int right, int childPos)
    {
        View child;

        while (childPos >= 0 && right > leftEdge)
        {
            child = mMVG.obtainView(childPos, mPointerBoolean1, false, false);
            childAddMeasureLayout(child, childPos, right, true, mPointerBoolean1.get(), true);
            right -= mChildWidth + mPaddingInner;
            childPos--;
        }
    }

    public int getChildWidth()
    {
        return mChildWidth;
    }

    /**
     * Get the calculated left position of an specific position, if it's possible to determine
     */
    @Override
    public Optional<Integer> getSpecificItemLeft(int position)
    {
        throw new NotYetImplementedException();
    }

    /**
     * Lazy loading of children is not supported by this layout.
     */
    @Override
    public void setLoadingChildrenLazy(boolean isLazy)
    {
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int position)
    {
        // More difficult, has to calculate offset of the height view
        throw new NotYetImplementedException();
    }

    @Override
    protected String getName()
    {
        return "Modular Layout List Horizontal Fixed Size";
    }

}
