package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.MLBasic;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.views.MVScrollView;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.android.core.ui.physics.Dynamics;

import std.Destroyable;

/**
 * A scrolling list of adapter items: a {@link ModularViewGroup} with a modular layout inside a
 * {@link MVScrollView}. Children can be made pressable, clickable, long-pressable and selectable;
 * each ability is a state handler of the view group.
 */
public abstract class MVW_BasicScrollList<A extends Adapter> extends MVScrollView implements Destroyable {
    private final ModularViewGroup mModview;
    private final MCSHPressed mPressedHandler;
    private final MCSHClicked mClickedHandler;
    private final MCSHLongPressed mLongPressedHandler;
    private final MCSHSelected mSelectedHandler;
    private final MCSHDoubleClicked mDoubleClickedHandler;
    /**
     * set from createDynamics, which runs inside the super constructor (so no initializer)
     */
    private Dynamics mDyn;
    private boolean mScrollingDisabled;
    private boolean mScrollToEndOnLayout;
    private Integer mScrollToPositionOnLayout;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private OnTouchListener mTouchListener;

    protected MVW_BasicScrollList(Context context, int layoutMode) {
        super(context);
        setLayoutMode(layoutMode);
        init();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mModview = new ModularViewGroup(context);
        mModview.setModularLayout(createLayout(mModview));
        addView(mModview);
        mPressedHandler = new MCSHPressed(mModview);
        mClickedHandler = new MCSHClicked(mModview, mPressedHandler);
        mLongPressedHandler = new MCSHLongPressed(mModview, mPressedHandler);
        mSelectedHandler = new MCSHSelected(mModview, mPressedHandler);
        mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
    }

    @Override
    protected Dynamics createDynamics() {
        Dynamics d = super.createDynamics();
        mDyn = d;
        return d;
    }

    /**
     * @return the modular layout of this list
     */
    protected abstract MLBasic<?> createLayout(ModularViewGroup modview);

    public ModularViewGroup getModview() {
        return mModview;
    }

    public MLBasic<?> getLayout() {
        return mModview.getModularLayout();
    }

    public void setAdapter(A adapter) {
        mModview.setAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    public A getAdapter() {
        return (A) mModview.getAdapter();
    }

    public void setGravity(int gravity) {
        getLayout().setGravity(gravity);
        mModview.requestLayout();
    }

    /**
     * The padding around the children, inside the scrolled area.
     */
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        getLayout().setPadding(left, top, right, bottom);
        mModview.requestLayout();
    }

    public abstract void setPaddingBetweenChildreen(int padding);

    private void enable(boolean on, de.brilaro.android.core.ui.mvw.modstate.ModularChildrenStateHandler h) {
        if (on) {
            mModview.addChildrenStateHandler(h);
        } else {
            mModview.removeChildrenStateHandler(h);
        }
    }

    public void setChildrenPressable(boolean pressable) {
        enable(pressable, mPressedHandler);
    }

    /**
     * Clicks need presses, so this makes the children pressable too.
     */
    public void setChildrenClickable(boolean clickable) {
        if (clickable) {
            setChildrenPressable(true);
        }
        enable(clickable, mClickedHandler);
    }

    public void setChildrenLongPressable(boolean longPressable) {
        if (longPressable) {
            setChildrenPressable(true);
        }
        enable(longPressable, mLongPressedHandler);
    }

    public void setChildrenDoubleClickable(boolean doubleClickable) {
        if (doubleClickable) {
            setChildrenPressable(true);
        }
        enable(doubleClickable, mDoubleClickedHandler);
    }

    public MCSHDoubleClicked getDoubleClickedHandler() {
        return mDoubleClickedHandler;
    }

    /**
     * @param enabled false: touches no longer scroll the list (e.g. while a child is dragged)
     */
    public void setScrollingEnabled(boolean enabled) {
        mScrollingDisabled = !enabled;
        if (!enabled) {
            stop();
        }
    }

    /**
     * Scrolls to the end of the content at the next layout (e.g. after a new adapter).
     */
    public void scrollToEndNextOnLayout() {
        mScrollToEndOnLayout = true;
        mScrollToPositionOnLayout = null;
        requestLayout();
    }

    /**
     * Moves the list at once so the item starts at the beginning of the view (as far as the content
     * allows). If the layout does not know the item yet, it is done at the next layout.
     */
    public void forceScrollToItemByPosition(int position) {
        if (!scrollToItem(position)) {
            mScrollToPositionOnLayout = position;
            mScrollToEndOnLayout = false;
            requestLayout();
        }
    }

    /**
     * Scrolls so the item starts at the beginning of the view (as far as the content allows).
     *
     * @param animate true: glides there; false: jumps
     */
    public void scrollToItemByPosition(int position, boolean animate) {
        if (!animate || mDyn == null) {
            forceScrollToItemByPosition(position);
            return;
        }
        std.Optional<Integer> start = isVertical() ? getLayout().getSpecificItemTop(position)
                : getLayout().getSpecificItemLeft(position);
        if (!start.isPresent() || getWidth() == 0) {
            forceScrollToItemByPosition(position);
            return;
        }
        float from = mDyn.getPosition();
        float to = Math.max(mDyn.getMinPosition(), Math.min(mDyn.getMaxPosition(), -start.get()));
        android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(from, to);
        a.setDuration(250);
        a.addUpdateListener(v -> {
            int p = Math.round((float) v.getAnimatedValue());
            snapTo(p, p, false);
        });
        a.start();
    }

    private boolean scrollToItem(int position) {
        std.Optional<Integer> start = isVertical() ? getLayout().getSpecificItemTop(position)
                : getLayout().getSpecificItemLeft(position);
        if (!start.isPresent() || getWidth() == 0) {
            return false;
        }
        if (isVertical()) {
            snapTo(0, -start.get());
        } else {
            snapTo(-start.get(), 0);
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mScrollToEndOnLayout && mDyn != null && getWidth() > 0) {
            mScrollToEndOnLayout = false;
            int end = Math.round(mDyn.getMinPosition());
            snapTo(end, end);
        } else if (mScrollToPositionOnLayout != null && scrollToItem(mScrollToPositionOnLayout)) {
            mScrollToPositionOnLayout = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScrollingDisabled) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setChildrenSelectable(boolean selectable) {
        if (selectable) {
            setChildrenPressable(true);
        }
        enable(selectable, mSelectedHandler);
    }

    public MCSHPressed getPressedHandler() {
        return mPressedHandler;
    }

    public MCSHClicked getClickedHandler() {
        return mClickedHandler;
    }

    public MCSHLongPressed getLongPressedHandler() {
        return mLongPressedHandler;
    }

    public MCSHSelected getSelectedHandler() {
        return mSelectedHandler;
    }

    /**
     * @return the child pressed now, or null
     */
    public android.view.View getPressedView() {
        return mPressedHandler.getPressedView();
    }

    public android.view.View getLastPressedView() {
        return mPressedHandler.getLastPressedView();
    }

    /**
     * @return this list as a view (for touch listeners)
     */
    public MVW_BasicScrollList<A> getThis() {
        return this;
    }

    public Integer getSelectedItemPosition() {
        return mSelectedHandler.getSelectedItemPosition();
    }

    /**
     * The listener sees every touch of the list, its children's too, before they do (a drag from
     * the bar starts while the item is still pressed); the list and its children get it as well.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mTouchListener != null) {
            mTouchListener.onTouch(this, MotionEvent.obtain(event));
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Takes the touch from the children once it moves further than a tap: it scrolls the list.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mScrollingDisabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // the scroller has to know where the gesture began
                onTouchEvent(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                float d = isVertical() ? event.getY() - mDownY : event.getX() - mDownX;
                return Math.abs(d) > mTouchSlop;
            default:
                return false;
        }
    }

    protected abstract boolean isVertical();

    @Override
    public void destroy() {
        mModview.destroy();
    }
}
