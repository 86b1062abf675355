/*
 * Lays out the items of a ModularViewGroup as a vertical grid of equally sized cells, filled left
 * to right and top to bottom, with an optional header above the rows and a footer below them.
 * measure derives the column count, row count and cell size from the desired values and the
 * measure specs, and sizes the Row bookkeeping array. layoutNormal then creates only the views
 * that fall between mTop and mBottom. A first pass fills that range with fillList; later passes
 * drop rows that left it through removeNonVisibleViews and extend from the current first and last
 * child through fillListUp and fillListDown. Every placement goes through childAddMeasureLayout or
 * footerHeaderAddLayout, which attach, measure and position the view, while the fill methods
 * record it in its Row; layoutNormal does nothing until measure has set a row height of at least
 * 1.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

import std.Optional;

public class MLGridVertFixedSize extends MLBasic<MLListLayoutParams> {
    private static final boolean DEBUG = false;
    private static int[] SUPPORTED_GRAVITY = {Gravity.FILL_HORIZONTAL};
    /**
     * Result of the last measure pass; both are reset to -1 at its start and stay -1 when there
     * are no items.
     */
    protected int mWidth = 0;
    protected int mHeight = 0;
    /**
     * Desired cell width, -1 while unset. measure may overwrite it, either with a width derived
     * from a desired column count or with a value capped to the available width.
     */
    private int mColumnWidthDesired = -1;
    /**
     * Cell width and row height actually used for measuring and placing children, set in measure.
     */
    private int mColumnWidth;
    private int mRowHeight;
    /**
     * Column and row counts from the last measure; mRows is only rebuilt when either of them
     * changes.
     */
    private int mColumnsCount;
    private int mRowsCount;
    /**
     * Desired row height. In the AT_MOST and UNSPECIFIED height cases it is replaced by the column
     * width times mAspectRatioDesired whenever that ratio is positive.
     */
    private int mRowHeightDesired = -1;
    /**
     * A positive value makes measure use this column count instead of deriving it from the desired
     * width.
     */
    private int mColumnsCountDesired = -1;
    /**
     * One Row per grid row, indexed by item position divided by mColumnsCount; it may be longer
     * than mRowsCount, since it is only reallocated when it must grow.
     */
    private Row[] mRows;
    private View mViewFooter;
    private View mViewHeader;
    /**
     * Height-to-width ratio for rows, ignored while not positive.
     */
    private float mAspectRatioDesired = -1;
    /**
     * When true, a positive desired count and the desired width are both used as given; when
     * false, a positive count makes measure derive the width from it.
     */
    private boolean mFixedColumnCount = false;
    /**
     * Out-parameter reused for every obtainView call; its value after the call is passed on as
     * wasDetached.
     */
    private RefBoolean mPointerBoolean1 = new RefBoolean();
    /**
     * Gap in pixels between neighbouring cells, used horizontally and vertically and also between
     * the header and the first row.
     */
    private int mPaddingInner = 0;


    public MLGridVertFixedSize(ModularViewGroup mvg, int columnWidthDesired, int rowHeightDesired) {
        super(mvg);
        mColumnWidthDesired = columnWidthDesired;
        mRowHeightDesired = rowHeightDesired;
    }

    /**
     * The footer is measured in measure and laid out below the last row once the last item has
     * been placed.
     */
    public void setFooterView(View viewFooter) {
        mViewFooter = viewFooter;
    }

    /**
     * The header is measured in measure only if it already carries layout params; its height
     * pushes every row down.
     */
    public void setHeaderView(View viewHeader) {
        mViewHeader = viewHeader;
    }

    /**
     * Resets the desired column count, so measure derives the count from the desired width, and
     * requests a new layout.
     */
    public void setDesiredSize(int columnWidthDesired, int rowHeightDesired) {
        mColumnWidthDesired = columnWidthDesired;
        mRowHeightDesired = rowHeightDesired;
        mColumnsCountDesired = -1;
        mFixedColumnCount = false;
        mVG.requestLayout();
    }

    /**
     * Count and width are both kept as given: with an exact width, the cell step becomes the
     * desired width plus the inner padding.
     */
    public void setDesiredSizeAndColumnCount(int columnWidthDesired, int rowHeightDesired, int columnsCountDesired) {
        mColumnWidthDesired = columnWidthDesired;
        mRowHeightDesired = rowHeightDesired;
        mColumnsCountDesired = columnsCountDesired;
        mFixedColumnCount = true;
        mVG.requestLayout();
    }

    /**
     * No layout is requested here, so the values apply at the next measure pass. A column count
     * set earlier is not reset and still takes precedence over the desired width in measure.
     */
    public void setDesiredColumnWidthAndAspectRatio(int columnWidthdesired, float aspectRatioDesired) {
        mColumnWidthDesired = columnWidthdesired;
        mAspectRatioDesired = aspectRatioDesired;
        mFixedColumnCount = false;
    }

    /**
     * The column width then follows from this count and the available width in measure; no layout
     * is requested here.
     */
    public void setDesiredColumnsCountAndRowHeight(int columnsCount, int rowHeight) {
        mColumnsCountDesired = columnsCount;
        mRowHeightDesired = rowHeight;
        mFixedColumnCount = false;
    }

    /**
     * The row height is then derived from the computed column width times the ratio, in the
     * non-exact height modes.
     */
    public void setDesiredColumnsCountAndAspectRatio(int columnsCount, float aspectRatioDesired) {
        mColumnsCountDesired = columnsCount;
        mAspectRatioDesired = aspectRatioDesired;
        mFixedColumnCount = false;
    }

    public void setPaddingInner(int i) {
        mPaddingInner = i;
    }

    public int getPaddingInner() {
        return mPaddingInner;
    }

    /**
     * The group's paddings are subtracted from both spec sizes before any cell math. With no items
     * the method returns right after setting the measured size to -1, keeping the column, row and
     * cell values from the previous pass.
     */
    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec) - (super.mPaddingLeft + super.mPaddingRight);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec) - (super.mPaddingTop + super.mPaddingBottom);
        mWidth = -1;
        mHeight = -1;
        int cc = super.mMVG.getItemCount();
        if (cc < 1)
            return;

        int columnsCount;

        if (mColumnsCountDesired > 0 && !mFixedColumnCount) {
            columnsCount = mColumnsCountDesired;
            // The column width follows from the fixed count. Example: 1000 px, 4 columns and
            // padding 20 give (1000 - 3 * 20) / 4 = 235.
            mColumnWidthDesired = (widthSpecSize - (columnsCount - 1) * mPaddingInner) / columnsCount;
        } else if (mColumnsCountDesired > 0 && mFixedColumnCount) {
            columnsCount = mColumnsCountDesired;
        } else {
            // Width rule: as many cell-plus-gap steps as fit. Example: 1000 px, width 300 and
            // padding 20 give 1000 / 320 = 3 columns; 200 px gives 0, which the check below raises
            // to 1.
            columnsCount = widthSpecSize / (mColumnWidthDesired + mPaddingInner);
            // drop a column if the inner paddings would exceed the available width
            if ((mColumnWidthDesired + mPaddingInner) * columnsCount - mPaddingInner > widthSpecSize) {
                columnsCount--;
            }
            if (columnsCount == 0) {
                columnsCount = 1;
            }
        }

        // Ceiling division: 10 items in 3 columns give 3 full rows plus 1 for the remainder, 4
        // rows.
        int rowsCount = cc / columnsCount;
        if (cc % columnsCount > 0) {
            rowsCount++;
        }
        if (rowsCount != mRowsCount || columnsCount != mColumnsCount) {
            // The array is replaced only when it is missing or too short; otherwise each existing
            // Row is kept and only grows its column slots.
            boolean initialize = mRows == null || mRows.length < rowsCount;
            if (initialize) {
                mRows = new Row[rowsCount];
            }
            if (initialize) {
                for (int row = 0; row < rowsCount; row++) {
                    mRows[row] = new Row(columnsCount);
                }
            } else {
                for (int row = 0; row < rowsCount; row++) {
                    mRows[row].setColumnsCount(columnsCount);
                }
            }
            mRowsCount = rowsCount;
            mColumnsCount = columnsCount;
        }

        // Exact width: the spec size without paddings becomes the measured width and is split
        // evenly, then each column gives up its share of the gaps. Example: 1000 px, 4 columns and
        // padding 20 give 250 - 3/4 * 20 = 235, truncated back to int by the compound assignment.
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSpecSize;
            mColumnWidth = widthSpecSize / mColumnsCount;
            // compensating errors
            if (mColumnsCount > 1)
                mColumnWidth -= (mColumnsCount - 1) / (float) mColumnsCount * mPaddingInner;
            // With a fixed count the cell step is the desired width plus the padding, and the
            // measured width is the full spec size with paddings included.
            if (mFixedColumnCount) {
                mColumnWidth = mColumnWidthDesired + mPaddingInner;
                mWidth = MeasureSpec.getSize(widthMeasureSpec);
            }
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // The capped width is stored back, so later passes start from it. The width covers
            // only as many columns as there are items: 2 items, 4 columns, width 100 and padding
            // 10 give 2 * 110 - 10 = 210 plus the side paddings.
            mColumnWidthDesired = Math.min(mColumnWidthDesired, widthSpecSize);
            mWidth = Math.min(columnsCount, cc) * (mColumnWidthDesired + mPaddingInner) - mPaddingInner + super.mPaddingLeft + super.mPaddingRight;
            mColumnWidth = mColumnWidthDesired;
        } else {
            // Unconstrained width spans every column even when there are fewer items.
            mWidth = mColumnsCount * (mColumnWidthDesired + mPaddingInner) - mPaddingInner + super.mPaddingLeft + super.mPaddingRight;
            mColumnWidth = mColumnWidthDesired;
        }

        // Exact height: rows share the height evenly with no deduction for inner padding, and the
        // footer, and the header if it has params, are measured against the full height without
        // adding to it.
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSpecSize;
            mRowHeight = heightSpecSize / mRowsCount;
            if (mViewFooter != null) {
                if (mViewFooter.getLayoutParams() == null) {
                    // A footer without params gets list params here before it is measured.
                    MLListLayoutParams params = new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
                    mViewFooter.setLayoutParams(params);
                }
                int ws = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
                int hs = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
                mViewFooter.measure(ws, hs);
            }
            if (mViewHeader != null) {
                // Unlike the footer, a header without layout params is not measured here.
                if (mViewHeader.getLayoutParams() != null) {
                    int ws = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
                    int hs = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
                    mViewHeader.measure(ws, hs);
                }
            }
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // The aspect ratio overrides the desired row height: column width 200 and ratio 1.5
            // give 300. The value, after the cap below, is stored back into the desired height.
            if (mAspectRatioDesired > 0) {
                mRowHeightDesired = (int) (mColumnWidth * mAspectRatioDesired);
            }
            mRowHeightDesired = Math.min(mRowHeightDesired, heightSpecSize);
            // Rows are stacked with gaps between them: 4 rows of 300 with padding 20 give 4 * 320
            // - 20 = 1260, plus top and bottom padding; footer and header heights are added below.
            mHeight = mRowsCount * (mRowHeightDesired + mPaddingInner) - mPaddingInner + super.mPaddingTop + super.mPaddingBottom;
            mRowHeight = mRowHeightDesired;
            if (mViewFooter != null) {
                if (mViewFooter.getLayoutParams() == null) {
                    MLListLayoutParams params = new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
                    mViewFooter.setLayoutParams(params);
                }
                int ws = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
                int hs = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST);
                mViewFooter.measure(ws, hs);
                mHeight += mViewFooter.getMeasuredHeight();
            }
            if (mViewHeader != null) {
                if (mViewHeader.getLayoutParams() != null) {
                    int ws = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
                    int hs = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST);
                    mViewHeader.measure(ws, hs);
                    // The header height plus one gap is added, matching the offset that the fill
                    // methods apply to the first row.
                    mHeight += mViewHeader.getMeasuredHeight() + mPaddingInner;
                }
            }
        } else {
            if (mAspectRatioDesired > 0) {
                mRowHeightDesired = (int) (mColumnWidth * mAspectRatioDesired);
            }
            // Same stacking as in AT_MOST, but the row height is not capped by the spec size.
            mHeight = mRowsCount * (mRowHeightDesired + mPaddingInner) - mPaddingInner + super.mPaddingTop + super.mPaddingBottom;
            mRowHeight = mRowHeightDesired;
            if (mViewFooter != null) {
                if (mViewFooter.getLayoutParams() == null) {
                    MLListLayoutParams params = new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
                    mViewFooter.setLayoutParams(params);
                }
                int ws = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
                int hs = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.UNSPECIFIED);
                mViewFooter.measure(ws, hs);
                mHeight += mViewFooter.getMeasuredHeight();
            }
            if (mViewHeader != null) {
                if (mViewHeader.getLayoutParams() != null) {
                    int ws = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
                    int hs = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.UNSPECIFIED);
                    mViewHeader.measure(ws, hs);
                    mHeight += mViewHeader.getMeasuredHeight() + mPaddingInner;
                }
            }
        }
    }

    /**
     * Clears the layout and forgets the children referenced by the rows.
     */
    @Override
    public void clear() {
        super.clear();
        // Only the slots within the current row and column counts are nulled; mRows and the counts
        // themselves are kept for the next fill.
        for (int i = 0; i < mRowsCount; i++) {
            Row r = mRows[i];
            for (int k = 0; k < mColumnsCount; k++) {
                r.children[k] = null;
            }
        }
    }

    @Override
    public void childMeasure(View child, MLListLayoutParams params) {
        // Every grid child is forced to exactly the cell size, so the width and height in its
        // layout params have no effect on its size.
        child.measure(
                MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY));
    }

    public void footerHeaderMeasure(View footer) {
        // Header and footer get the full measured width; the height is unspecified, with mHeight
        // passed only as a hint.
        footer.measure(
                MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.UNSPECIFIED));
    }

    @Override
    public MLListLayoutParams createLayoutParams() {
        return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public MLListLayoutParams getLayoutParams(View child) {
        // Assumes any params already on the child are MLListLayoutParams; a child without params
        // gets default ones attached, so later calls find them.
        MLListLayoutParams lp = (MLListLayoutParams) child.getLayoutParams();
        if (lp == null) {
            lp = createLayoutParams();
            child.setLayoutParams(lp);
        }
        return lp;
    }

    @Override
    public int getMeasuredWidth() {
        return mWidth;
    }

    @Override
    public int getMeasuredHeight() {
        return mHeight;
    }

    @Override
    protected int[] getSupportedGravityModes() {
        return SUPPORTED_GRAVITY;
    }

    // first child index = 0  = position
    private void childAddMeasureLayout(View child, int childIndex, int left, int top, boolean reverse,
                                       boolean wasDetached, boolean ignoreChildrenLazyLoading) {
        // The child is measured when the caller forces it or when it asks for layout; otherwise
        // its previous measurement is reused.
        boolean needToMeasure = ignoreChildrenLazyLoading || child.isLayoutRequested();
        MLListLayoutParams lp = getLayoutParams(child);
        // Records the item index so getPos can map the view back to its row.
        super.setPos(child, childIndex);

        // ViewGroup treats index -1 as the end of the child list and 0 as the front.
        int addIndex = reverse ? -1 : 0; // just decide, if we append or prepend the new child
        // A view that was detached and had been added before is reattached instead of being added
        // again; viewAdded marks params that have gone through addViewInLayout.
        if (wasDetached && lp.viewAdded) {
            mMVG.attachViewToParent(child, addIndex, lp);
            child.invalidate();
        } else {
            mMVG.addViewInLayout(child, addIndex, lp, true);
            lp.viewAdded = true;
        }

        /*
         * If the child's bounds are well known and they haven't changed since the
         * child was last laid out, then we don't need to re-layout it.
         */
        if (needToMeasure) {
            /* Mark that we need to re-layout the child. */
            child.forceLayout();
            childMeasure(child, lp);
        } else {
            mMVG.cleanupLayoutState(child);
        }
        int cw = child.getMeasuredWidth(); // child's width
        int ch = child.getMeasuredHeight(); // child's height
        // Centering example: a cell 200 wide and a child 150 wide shift the left edge by 100 - 75
        // = 25.
        if (mGravity == Gravity.CENTER) {
            // child should be centered
            left += mColumnWidth / 2 - cw / 2;
            top += mRowHeight / 2 - ch / 2;
        }
        // Margins shift the child's frame, while its size stays at the measured width and height.
        child.layout(left + lp.leftMargin, top + lp.topMargin, left + cw + lp.leftMargin, top + ch + lp.topMargin);

        mMVG.restoreState(child);
        if (mOnAddViewListener != null)
            mOnAddViewListener.onAddView(child);
        // Position 0 fires the first-child callback and the last item position the last-child
        // callback; with a single item only the first fires because of the else.
        if (mLayoutListener != null) {
            if (childIndex == 0) {
                mLayoutListener.onAddingFirstChild();
            } else if (childIndex == super.mMVG.getItemCount() - 1) {
                mLayoutListener.onAddingLastChild();
            }
        }
    }


    private void footerHeaderAddLayout(int childIndex, int left, int top, View child) {
        // The header is recorded at position -1 and the footer at the item count, both outside the
        // range of item positions.
        super.setPos(child, childIndex);

        // Measured only when it requests layout; otherwise the size from measure is kept.
        if (child.isLayoutRequested()) {
            child.forceLayout();
            footerHeaderMeasure(child);
        }
        // Fresh params are passed to the group and a second fresh instance is set on the view, so
        // the margins used below are always those of default params.
        MLListLayoutParams lp = new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
        mMVG.addViewInLayout(child, 0, lp, true);
        lp = new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1);
        child.setLayoutParams(lp);

        int cw = child.getMeasuredWidth(); // child's width
        int ch = child.getMeasuredHeight(); // child's height

        // Unlike grid children, the view is only shifted when it is smaller than one cell, so a
        // header at full width keeps its left edge.
        if (mGravity == Gravity.CENTER) {
            // center,so globally center
            if (cw < mColumnWidth)
                left += mColumnWidth / 2 - cw / 2;
            if (ch < mRowHeight)
                top += mRowHeight / 2 - ch / 2;
        }

        child.layout(left + lp.leftMargin, top + lp.topMargin, left + cw + lp.leftMargin, top + ch + lp.topMargin);

        mMVG.restoreState(child);
        if (mOnAddViewListener != null)
            mOnAddViewListener.onAddView(child);
        if (mLayoutListener != null) {
            if (childIndex == 0) {
                mLayoutListener.onAddingFirstChild();
            } else if (childIndex == super.mMVG.getItemCount() - 1) {
                mLayoutListener.onAddingLastChild();
            }
        }
    }

    @Override
    protected void layoutNormal(boolean changed) {
        int childCount = mVG.getChildCount();
        // mRowHeight stays 0 until measure has run with at least one item.
        if (mRowHeight < 1) {
            return; // not measured yet, so quit
        }
        // No children attached yet, so the whole visible range is filled from scratch.
        if (childCount == 0) {
            fillList(mTop, mBottom, false);
            return;
        }
        // When the group needs layout, only the children that request it are measured again,
        // header and footer with their own spec, and relayout takes over placement.
        if (mMVG.isLayoutRequested()) {
            for (int i = 0; i < childCount; i++) {
                View child = mVG.getChildAt(i);
                if (child.isLayoutRequested()) {
                    if (child == mViewFooter || child == mViewHeader)
                        footerHeaderMeasure(child);
                    else
                        childMeasure(child, getLayoutParams(child));
                }
            }
            relayout();
            return;
        } else {
            // Scrolling path: rows that left the visible range are removed first, then the gaps
            // above the first and below the last attached child are filled.
            removeNonVisibleViews();
            childCount = mVG.getChildCount();
            if (childCount == 0) {
                fillList(mTop, mBottom, false);
            } else {
                View startChild = mMVG.getFirstChild();
                View endChild = mMVG.getLastChild();
                // The positions passed are the item just before the first attached child and the
                // one just after the last.
                fillListUp(mTop, getPos(startChild) - 1);
                fillListDown(mBottom, getPos(endChild) + 1);
            }
        }
    }

    private void fillList(final int top, final int bottom, boolean ignoreChildrenLazyLoading) {
        int cc = mMVG.getItemCount();
        // Row index of top in steps of row height plus gap. Example: top 950, row height 300 and
        // padding 20 give 950 / 320 = 2, so with 3 columns filling starts at item 6, at the top
        // padding plus 640.
        int firstRowIndex = Math.abs(top / (mRowHeight + mPaddingInner));
        int curTop;
        int curLeft = super.mPaddingLeft;
        int curIndex = mColumnsCount * firstRowIndex;
        int rc = firstRowIndex;
        if (firstRowIndex == 0) {
            curTop = mPaddingTop;
        } else {
            curTop = mPaddingTop + firstRowIndex * (mRowHeight + mPaddingInner);
        }

        if (curIndex >= cc) {
            return;
        }

        // The header is attached only when filling starts at item 0, but its height and one gap
        // are added to the row tops either way.
        if (mViewHeader != null) {
            if (curIndex == 0) {
                footerHeaderAddLayout(-1, 0, curTop, mViewHeader);
            }
            curTop += mViewHeader.getMeasuredHeight() + mPaddingInner;
        }

        if (curIndex >= cc)
            return;
        // Bounds the fill by the Row array that measure allocated.
        final int MAX_ROWS = mRows.length;
        int pos = 0;

        while (curIndex < cc) {
            // obtainView gets the caller's lazy-loading flag, while childAddMeasureLayout is
            // always told to measure.
            View child = mMVG.obtainView(curIndex, mPointerBoolean1, ignoreChildrenLazyLoading, false);
            childAddMeasureLayout(child, curIndex, curLeft, curTop, false, mPointerBoolean1.get(), true);

            // The Row's bounds are stored so that removeNonVisibleViews can later test the row
            // against the visible range.
            Row r = mRows[rc];
            r.top = curTop;
            r.bottom = curTop + mRowHeight;
            r.children[pos] = child;

            pos++;
            curIndex++;

            curLeft += mColumnWidth + mPaddingInner;
            if (pos >= mColumnsCount) {
                pos = 0;
                // next row
                rc++;
                curLeft = super.mPaddingLeft;
                curTop += mRowHeight + mPaddingInner;
                // Filling stops once the next row would start below bottom, or when the row array
                // is used up; both checks run only after a row is complete.
                if (curTop > bottom)
                    break;
                if (rc >= MAX_ROWS)
                    break;
            }
        }

        // The footer goes in only once every item has been placed.
        if (curIndex == cc && mViewFooter != null) {
            // last available item reached, load the footer layout if any
            curTop = mPaddingTop + (mRowHeight + mPaddingInner) * mRowsCount;
            if (curTop <= bottom)
                footerHeaderAddLayout(curIndex, 0, curTop, mViewFooter);
        }
        if (mLayoutListener != null)
            mLayoutListener.onLayoutFilled();
    }

    /**
     * Extends the grid downward from item pos. The placement starts in column 0 at the left
     * padding, so pos is expected to begin a row.
     */
    private void fillListDown(int bottom, final int pos) {
        int cwi = mPaddingInner;
        int cc = super.mMVG.getItemCount();
        int firstItemIndex = pos;
        int firstRowIndex = pos / mColumnsCount;
        int curTop;
        int curLeft = super.mPaddingLeft;
        int curIndex = firstItemIndex;

        int rc = firstRowIndex;
        if (firstRowIndex == 0) {
            curTop = mPaddingTop;
        } else {
            curTop = mPaddingTop + firstRowIndex * (mRowHeight + cwi);
        }

        if (mViewHeader != null) {
            // The header is attached here only when filling starts at item 0; its height still
            // offsets the rows otherwise.
            if (pos == 0) {
                footerHeaderAddLayout(-1, 0, curTop, mViewHeader);
            }
            curTop += mViewHeader.getMeasuredHeight() + cwi;
        }

        int idx = 0;
        while (curIndex < cc) {
            // An item whose row top is at or past bottom is not placed, and filling stops there.
            if (curTop >= bottom) {
                curIndex++;
                break;
            }
            View child = super.mMVG.obtainView(curIndex, mPointerBoolean1, false,
                    false);
            childAddMeasureLayout(child, curIndex, curLeft, curTop, false, mPointerBoolean1.get(), true);
            Row r = mRows[rc];
            r.top = curTop;
            r.bottom = curTop + mRowHeight;
            r.children[idx] = child;
            idx++;
            curIndex++;

            curLeft += mColumnWidth + cwi;
            if (idx >= mColumnsCount) {
                idx = 0;
                // next row
                rc++;
                curLeft = super.mPaddingLeft;
                curTop += mRowHeight + cwi;
            }
        }

        if (curIndex == cc && mViewFooter != null) {
            // last available item reached, load the footer layout if any
            curTop = mPaddingTop + (mRowHeight + cwi) * mRowsCount;
            if (curTop <= bottom)
                footerHeaderAddLayout(curIndex, 0, curTop, mViewFooter);
        }
    }

    /**
     * Walks backward from item pos toward item 0, starting in pos's own column. Example: pos 7
     * with 3 columns starts in row 2, column 1, one cell step right of the left padding. When pos
     * is -1, Java's division and remainder give row 0 and column -1, so the loop is skipped and
     * only the header step runs.
     */
    private void fillListUp(int top, final int pos) {
        int cwi = mPaddingInner;
        int firstItemIndex = pos;
        int firstRowIndex = pos / mColumnsCount;
        int idx = pos % mColumnsCount;
        int curTop;
        int curLeft = super.mPaddingLeft + (mColumnWidth + cwi) * idx;
        int curIndex = firstItemIndex;

        int rc = firstRowIndex;
        if (firstRowIndex == 0) {
            curTop = mPaddingTop;
        } else {
            curTop = mPaddingTop + firstRowIndex * (mRowHeight + cwi);
        }

        if (mViewHeader != null) {
            curTop += mViewHeader.getMeasuredHeight() + cwi;
        }

        while (curIndex >= 0) {
            // Stops once a row's top is at least one row height above top, that is, once the row
            // ends at or above the visible range.
            if (curTop <= (top - mRowHeight)) {
                break;
            }
            View child = super.mMVG.obtainView(curIndex, mPointerBoolean1, false,
                    false);
            // reverse set to true makes childAddMeasureLayout insert with index -1.
            childAddMeasureLayout(child, curIndex, curLeft, curTop, true, mPointerBoolean1.get(), true);
            Row r = mRows[rc];
            r.top = curTop;
            r.bottom = curTop + mRowHeight;
            r.children[idx] = child;
            curIndex--;
            curLeft -= mColumnWidth + cwi;
            idx--;
            // After column 0 the walk moves to the last column of the previous row.
            if (idx < 0) {
                idx = mColumnsCount - 1;
                // previous row
                rc--;
                curLeft = super.mPaddingLeft + (mColumnWidth + cwi) * idx;
                curTop -= mRowHeight + cwi;
            }
        }

        if (curIndex == -1 && mViewHeader != null) {
            // 1st item reached, load the header layout if any
            curTop = mPaddingTop;
            // The header always sits at the top padding and is skipped when its whole height lies
            // above top.
            if (curTop <= (top - mViewHeader.getMeasuredHeight()))
                return;
            footerHeaderAddLayout(-1, 0, curTop, mViewHeader);
        }
    }

    /**
     * Removes whole rows, never single cells: a row goes when its stored bottom lies above mTop,
     * or its stored top below mBottom. Each side starts at the group's first or last child and
     * works inward row by row.
     */
    private void removeNonVisibleViews() {
        int startTop = mTop;
        int endBottom = mBottom;

        // here we can have more than one child: the footer,the header,or simply views...
        // first, check from top (go from index 0+)
        View startChild = mMVG.getFirstChild();
        if (startChild != null) {
            if (startChild != mViewHeader) {
                // if not, the first row has children to check for removal and maybe we can remove also
                // the second row then it will be checked
                Row theRow = mRows[getPos(startChild) / mColumnsCount];
                while (theRow.bottom < startTop) {
                    for (int i = 0; i < mColumnsCount; i++) {
                        if (theRow.children[i] != null) {
                            mMVG.removeChild(theRow.children[i]);
                            theRow.children[i] = null;
                        }
                    }
                    startChild = mMVG.getFirstChild();
                    if (startChild == null)
                        break; // detected all children removed, quit!
                    Row childRow = mRows[getPos(startChild) / mColumnsCount];
                    if (childRow == theRow) // row was not removed? quit, otherwise we would try to remove it now twice..
                        break;
                    theRow = childRow;
                }
            } else {
                // we do have a header at the top
                if (mViewHeader.getBottom() < startTop) {
                    mMVG.removeChild(mViewHeader);
                }
            }
        }

        // check from bottom (decrease down to zero)
        View endChild = mMVG.getLastChild();
        if (endChild != null) {
            if (endChild != mViewFooter) {
                Row theRow = mRows[getPos(endChild) / mColumnsCount];
                while (theRow.top > endBottom) {
                    for (int i = 0; i < mColumnsCount; i++) {
                        if (theRow.children[i] != null) {
                            mMVG.removeChild(theRow.children[i]);
                            theRow.children[i] = null;
                        }
                    }
                    endChild = mMVG.getLastChild();
                    if (endChild == null)
                        break; // detected all children removed, quit!
                    Row childRow = mRows[getPos(endChild) / mColumnsCount];
                    if (childRow == theRow) // row was not removed? quit, otherwise we would try to remove it now twice..
                        break;
                    theRow = childRow;
                }
            } else {
                // we do have a footer at the bottom
                if (mViewFooter.getTop() > endBottom) {
                    mMVG.removeChild(mViewFooter);
                }
            }
        }
    }

    @Override
    public void setViewRect(int left, int top, int right, int bottom, float dpi) {
        if (mViewHeader != null) {
            left += 0;
            top += 0;
            right += 0;
            bottom += 0 + mViewHeader.getMeasuredHeight() + mPaddingInner;
        }
        super.setViewRect(left, top, right, bottom, dpi); // the header extends the viewed area
    }

    @Override
    public Optional<Integer> getSpecificItemLeft(int pos) {
        throw new NotYetImplementedException();
    }

    @Override
    public Optional<Integer> getSpecificItemTop(int pos) {
        // Before the first measure there is no column count, so no position can be mapped to a
        // row.
        if (mColumnsCount == 0) {
            return Optional.none();
        }
        // Top of the item's row, counted without the top padding or the header. Example: pos 7
        // with 3 columns, row height 300 and padding 20 gives 2 * 320 = 640.
        int row = pos / mColumnsCount;
        return Optional.some((mRowHeight + mPaddingInner) * row);
    }

    @Override
    protected String getName() {
        return "Modular Layout Grid Vertical Fixed Size";
    }

    // not implemented
    @Override
    public void setLoadingChildrenLazy(boolean toOnOff) {

    }

    /**
     * Per-row bookkeeping: pixel bounds from the last fill and the view placed in each column,
     * used to remove rows that scroll out of view.
     */
    private static class Row {
        int top;
        int bottom;
        View[] children;

        Row(int colsCount) {
            children = new View[colsCount];
        }

        /**
         * Only grows: a smaller count keeps the old array with its extra slots, while growing
         * replaces it and drops the views referenced so far.
         */
        void setColumnsCount(int c) {
            if (c > children.length) {
                children = new View[c];
            }
        }

    }
}
