package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularLayoutParams;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import std.Optional;

/**
 * A modular layout: it measures the items of a {@link ModularViewGroup} and keeps children only
 * for the items within the visible window ({@link #setViewRect}), in coordinates of the view
 * group. Subclasses place the children in {@link #layoutNormal(boolean)}.
 */
public abstract class MLBasic<LP extends ModularLayoutParams> {
    protected final ModularViewGroup mMVG;
    protected final ViewGroup mVG;
    protected int mGravity = Gravity.FILL;
    protected int mPaddingLeft;
    protected int mPaddingTop;
    protected int mPaddingRight;
    protected int mPaddingBottom;
    /**
     * the visible window
     */
    protected int mLeft;
    protected int mTop;
    protected int mRight;
    protected int mBottom;
    /**
     * the visible window of the last layout pass
     */
    protected int mRightLast;
    protected int mBottomLast;
    /**
     * set when the size of the content changed
     */
    protected boolean mSizedChanged;
    protected LayoutListener mLayoutListener;
    protected OnAddViewListener mOnAddViewListener;

    public interface LayoutListener {
        void onAddingFirstChild();

        void onAddingLastChild();

        /**
         * The visible window is filled with children.
         */
        void onLayoutFilled();
    }

    public interface OnAddViewListener {
        void onAddView(View view);
    }

    protected MLBasic(ModularViewGroup container) {
        mMVG = container;
        mVG = container.getViewGroup();
    }

    protected abstract String getName();

    protected abstract int[] getSupportedGravityModes();

    public abstract void measure(int widthMeasureSpec, int heightMeasureSpec);

    public abstract int getMeasuredWidth();

    public abstract int getMeasuredHeight();

    public abstract LP createLayoutParams();

    public abstract LP getLayoutParams(View child);

    public abstract void childMeasure(View child, LP params);

    /**
     * Places the children of the items in the visible window.
     *
     * @param changed the size or the window changed
     */
    protected abstract void layoutNormal(boolean changed);

    /**
     * @return the top of an item in coordinates of the view group, if known
     */
    public abstract Optional<Integer> getSpecificItemTop(int position);

    /**
     * @return the left of an item in coordinates of the view group, if known
     */
    public abstract Optional<Integer> getSpecificItemLeft(int position);

    /**
     * @param lazy true: children implement IDataLazy and count only once loaded
     */
    public void setLoadingChildrenLazy(boolean lazy) {
    }

    public void setGravity(int gravity) {
        for (int g : getSupportedGravityModes()) {
            if (g == gravity) {
                mGravity = gravity;
                clear();
                return;
            }
        }
        throw new IllegalArgumentException(getName() + " does not support gravity " + gravity);
    }

    public int getGravity() {
        return mGravity;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        clear();
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingTop() {
        return mPaddingTop;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    public void setLayoutListener(LayoutListener listener) {
        mLayoutListener = listener;
    }

    public void setOnAddViewListener(OnAddViewListener listener) {
        mOnAddViewListener = listener;
    }

    /**
     * Forgets the cached measures; the next layout starts anew.
     */
    public void clear() {
        mSizedChanged = true;
    }

    /**
     * Sets the visible window. If the layout has to be redone for it ({@link #doRelayout}), the
     * children are dropped first.
     */
    public void setViewRect(int left, int top, int right, int bottom, float scale) {
        if (doRelayout(left, top, right, bottom, scale)) {
            mMVG.removeAllChildren();
        }
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    /**
     * @return true if the children have to be placed anew for the new window
     */
    protected boolean doRelayout(int left, int top, int right, int bottom, float scale) {
        return false;
    }

    /**
     * Called by the view group in its layout pass.
     */
    public void layout(boolean changed) {
        layoutNormal(changed || mSizedChanged);
        mSizedChanged = false;
        mRightLast = mRight;
        mBottomLast = mBottom;
    }

    /**
     * Places all children anew, once, within the running layout pass.
     */
    protected void relayout() {
        mMVG.relayout(this);
    }

    protected int getPos(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof ModularLayoutParams ? ((ModularLayoutParams) lp).position : -1;
    }

    protected void setPos(View child, int position) {
        getLayoutParams(child).position = position;
    }
}
