package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.modlay.MLBasic;
import de.brilaro.android.core.ui.mvw.modstate.ModularChildrenStateHandler;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import std.Destroyable;

/**
 * A view group that shows the items of an {@link Adapter} through a modular layout
 * ({@link MLBasic}): only the items in the visible part get a child; children that leave it go
 * to a {@link ModularRecycleBin} and are bound to other items again. The state of the items
 * (pressed, selected, ...) is kept by {@link ModularChildrenStateHandler}s, which also receive
 * the touches.
 * <p>
 * The id of a child is the id of its item: its position.
 */
public class ModularViewGroup extends ViewGroup implements ModularRecycleBin.IRecycler, Destroyable {
    private Adapter mAdapter;
    private MLBasic<?> mLayout;
    private final ModularRecycleBin mRecycleBin = new ModularRecycleBin(this);
    private final Map<Integer, View> mMeasureViews = new HashMap<>();
    private final List<ModularChildrenStateHandler> mHandlers = new ArrayList<>();
    private ModularChildrenStateHandler mDefaultStateHandler;
    private final GestureDetector mGestureDetector;
    private final Rect mViewRect = new Rect();
    private final Rect mLastViewRect = new Rect();
    private boolean mChildLayoutPending;
    private boolean mChildLayoutRequested;
    private boolean mInLayout;
    private boolean mScrollRequest;
    private int mRelayoutDepth;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener mScrollListener = () -> {
        Rect r = new Rect();
        if (computeViewRect(r) && !r.equals(mLastViewRect)) {
            mScrollRequest = true;
            try {
                requestLayout();
            } finally {
                mScrollRequest = false;
            }
        }
    };

    public ModularViewGroup(Context context) {
        super(context);
        mRecycleBin.setViewTypeCount(1);
        mGestureDetector = new GestureDetector(context, new GestureDispatcher());
        mGestureDetector.setOnDoubleTapListener(new GestureDispatcher());
    }

    public ViewGroup getViewGroup() {
        return this;
    }

    public void setModularLayout(MLBasic<?> layout) {
        removeAllChildren();
        mLayout = layout;
        requestLayout();
    }

    public MLBasic<?> getModularLayout() {
        return mLayout;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        removeAllChildren();
        mRecycleBin.clear();
        mMeasureViews.clear();
        mAdapter = adapter;
        if (adapter != null) {
            mRecycleBin.setViewTypeCount(Math.max(1, adapter.getViewTypeCount()));
            adapter.registerDataSetObserver(mObserver);
        }
        clearAllStates();
        if (mLayout != null) {
            mLayout.clear();
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public int getItemCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private void dataChanged() {
        // adapters are also told of changes on worker threads (the editor's photo selection): the views change on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::dataChanged);
            return;
        }
        removeAllChildren();
        mMeasureViews.clear();
        if (mLayout != null) {
            mLayout.clear();
        }
        requestLayout();
        invalidate();
    }

    public void setNumberOfViewsToKeepInRecycler(int count) {
        mRecycleBin.setNumberOfViewsToKeep(count);
    }

    public void addChildrenStateHandler(ModularChildrenStateHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeChildrenStateHandler(ModularChildrenStateHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * The handler that resets a view before the other handlers give it its state.
     */
    public void setDefaultStateHandler(ModularChildrenStateHandler handler) {
        mDefaultStateHandler = handler;
    }

    public void clearAllStates() {
        for (ModularChildrenStateHandler h : mHandlers) {
            if (h.isAllowedToClearAllStates()) {
                h.clearAllStates();
            }
        }
        if (mDefaultStateHandler != null) {
            mDefaultStateHandler.clearAllStates();
        }
    }

    /**
     * Gives a child the state of the item it shows.
     */
    public void restoreState(View child) {
        if (mDefaultStateHandler != null) {
            mDefaultStateHandler.restoreState(child);
        }
        for (ModularChildrenStateHandler h : mHandlers) {
            h.restoreState(child);
        }
    }

    // item ids

    public Integer getViewPositionByItemId(int itemId) {
        return itemId >= 0 && itemId < getItemCount() ? itemId : null;
    }

    public Integer getViewIdByItemPosition(int position) {
        return position >= 0 && position < getItemCount() ? position : null;
    }

    /**
     * @return the child showing the item, or null if the item has no child now
     */
    public View getViewByItemId(int itemId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == itemId) {
                return child;
            }
        }
        return null;
    }

    // children

    private int positionOf(View child) {
        LayoutParams lp = child.getLayoutParams();
        return lp instanceof ModularLayoutParams ? ((ModularLayoutParams) lp).position : -1;
    }

    /**
     * @return the child of the smallest item position, or null
     */
    public View getFirstChild() {
        View first = null;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (first == null || positionOf(c) < positionOf(first)) {
                first = c;
            }
        }
        return first;
    }

    /**
     * @return the child of the largest item position, or null
     */
    public View getLastChild() {
        View last = null;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (last == null || positionOf(c) > positionOf(last)) {
                last = c;
            }
        }
        return last;
    }

    /**
     * @return the child of the smallest item position that lies in the visible part, if any
     */
    public std.Optional<View> getFirstVisibleChild() {
        View first = null;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            boolean visible = c.getBottom() > mViewRect.top && c.getTop() < mViewRect.bottom
                    && c.getRight() > mViewRect.left && c.getLeft() < mViewRect.right;
            if (visible && (first == null || positionOf(c) < positionOf(first))) {
                first = c;
            }
        }
        return first == null ? std.Optional.<View>none() : std.Optional.some(first);
    }

    /**
     * @return the topmost visible child under the point, or null
     */
    public View getFirstChildHit(int x, int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View c = getChildAt(i);
            if (c.getVisibility() == VISIBLE && x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Gives the child for an item: a recycled one bound anew, or a new one.
     *
     * @param wasDetached set to true if the child was a child before and is still in the window (it may be
     *                    attached again); one that has left the window since is added anew, so it comes back
     */
    public View obtainView(int position, RefBoolean wasDetached, boolean childIsAdded, boolean forMeasure) {
        int id = position;
        View scrap = mRecycleBin.getScrapView(position, id);
        if (scrap != null) {
            scrap.onFinishTemporaryDetach();
        }
        View view = mAdapter.getView(position, scrap, this);
        if (scrap != null && view != scrap) {
            removeDetachedView(scrap, false);
        }
        wasDetached.set(scrap != null && view == scrap && scrap.isAttachedToWindow());
        ModularLayoutParams lp = mLayout.getLayoutParams(view);
        lp.viewType = mAdapter.getItemViewType(position);
        lp.position = position;
        view.setId(id);
        return view;
    }

    /**
     * Measures an item without keeping a child for it.
     */
    public void obtainViewSize(int position, RefInt width, RefInt height) {
        int type = mAdapter.getItemViewType(position);
        View convert = mMeasureViews.get(type);
        View view = mAdapter instanceof IAdapterViewSize
                ? ((IAdapterViewSize) mAdapter).getSize(position, convert, this)
                : mAdapter.getView(position, convert, this);
        measureWithLayout(view);
        width.set(view.getMeasuredWidth());
        height.set(view.getMeasuredHeight());
        mMeasureViews.put(type, view);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void measureWithLayout(View view) {
        MLBasic layout = mLayout;
        layout.childMeasure(view, layout.getLayoutParams(view));
    }

    /**
     * Takes a child away from the screen into the recycle bin.
     */
    public void removeChild(View child) {
        if (child.getParent() != this) {
            return;
        }
        detachViewFromParent(child);
        mRecycleBin.addScrapView(child, (long) child.getId());
    }

    public void removeAllChildren() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            removeChild(getChildAt(i));
        }
    }

    @Override
    public void attachViewToParent(View child, int index, LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    @Override
    public boolean addViewInLayout(View child, int index, LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void cleanupLayoutState(View child) {
        super.cleanupLayoutState(child);
    }

    @Override
    public void RB_removeDetachedView(View view) {
        removeDetachedView(view, false);
    }

    @Override
    public void RB_onMovedToScrapHeap(View view) {
    }

    @Override
    public int RB_getItemViewType(int position) {
        return mAdapter == null || position < 0 || position >= mAdapter.getCount() ? -1 : mAdapter.getItemViewType(position);
    }

    // measure and layout

    @Override
    public void requestLayout() {
        if (!mScrollRequest) {
            mChildLayoutPending = true;
        }
        super.requestLayout();
    }

    /**
     * Inside the layout pass: true if a child asked for a new layout (not a mere scroll).
     */
    @Override
    public boolean isLayoutRequested() {
        return mInLayout ? mChildLayoutRequested : super.isLayoutRequested();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mLayout == null || mAdapter == null) {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
            return;
        }
        mLayout.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(Math.max(0, mLayout.getMeasuredWidth()), widthMeasureSpec),
                resolveSize(Math.max(0, mLayout.getMeasuredHeight()), heightMeasureSpec));
    }

    private boolean computeViewRect(Rect r) {
        if (!isAttachedToWindow() || !getLocalVisibleRect(r)) {
            r.set(0, 0, getWidth(), getHeight());
            return isAttachedToWindow();
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout == null || mAdapter == null) {
            return;
        }
        computeViewRect(mViewRect);
        boolean windowChanged = !mViewRect.equals(mLastViewRect);
        mLastViewRect.set(mViewRect);
        mChildLayoutRequested = mChildLayoutPending;
        mChildLayoutPending = false;
        mInLayout = true;
        try {
            mLayout.setViewRect(mViewRect.left, mViewRect.top, mViewRect.right, mViewRect.bottom, 1f);
            // a child that asked for a layout counts as a change: the layouts place again the children that asked
            mLayout.layout(changed || windowChanged || mChildLayoutRequested);
        } finally {
            mInLayout = false;
            mChildLayoutRequested = false;
        }
    }

    /**
     * Measures and places again the children that asked for it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void relayoutChildren() {
        MLBasic layout = mLayout;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isLayoutRequested()) {
                layout.childMeasure(child, layout.getLayoutParams(child));
                child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(),
                        child.getTop() + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Places all children anew, once per layout pass (a nested call does nothing).
     */
    public void relayout(MLBasic<?> layout) {
        if (mRelayoutDepth > 0 || layout != mLayout) {
            return;
        }
        mRelayoutDepth++;
        boolean inLayout = mInLayout;
        try {
            mInLayout = true;
            mChildLayoutRequested = false;
            removeAllChildren();
            layout.layout(true);
        } finally {
            mInLayout = inLayout;
            mRelayoutDepth--;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        super.onDetachedFromWindow();
    }

    // touches

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        boolean consumed = false;
        for (ModularChildrenStateHandler h : new ArrayList<>(mHandlers)) {
            consumed |= h.onTouchEvent(event);
        }
        consumed |= mGestureDetector.onTouchEvent(event);
        consumed |= super.dispatchTouchEvent(event);
        // keep receiving the gesture while a handler wants taps
        return consumed || (event.getActionMasked() == MotionEvent.ACTION_DOWN && !mHandlers.isEmpty());
    }

    private final class GestureDispatcher implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        private List<ExtendedOnGestureListener> listeners() {
            List<ExtendedOnGestureListener> l = new ArrayList<>();
            for (ModularChildrenStateHandler h : mHandlers) {
                if (h instanceof ExtendedOnGestureListener) {
                    l.add((ExtendedOnGestureListener) h);
                }
            }
            return l;
        }

        private List<GestureDetector.OnDoubleTapListener> doubleTapListeners() {
            List<GestureDetector.OnDoubleTapListener> l = new ArrayList<>();
            for (ModularChildrenStateHandler h : mHandlers) {
                if (h instanceof GestureDetector.OnDoubleTapListener) {
                    l.add((GestureDetector.OnDoubleTapListener) h);
                }
            }
            return l;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            boolean r = false;
            for (ExtendedOnGestureListener l : listeners()) {
                r |= l.onDown(e);
            }
            return r;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            for (ExtendedOnGestureListener l : listeners()) {
                l.onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean r = false;
            for (ExtendedOnGestureListener l : listeners()) {
                r |= l.onSingleTapUp(e);
            }
            return r;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean r = false;
            for (ExtendedOnGestureListener l : listeners()) {
                r |= l.onScroll(e1, e2, distanceX, distanceY);
            }
            return r;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            for (ExtendedOnGestureListener l : listeners()) {
                l.onLongPress(e);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean r = false;
            for (ExtendedOnGestureListener l : listeners()) {
                r |= l.onFling(e1, e2, velocityX, velocityY);
            }
            return r;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean r = false;
            for (GestureDetector.OnDoubleTapListener l : doubleTapListeners()) {
                r |= l.onSingleTapConfirmed(e);
            }
            return r;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean r = false;
            for (GestureDetector.OnDoubleTapListener l : doubleTapListeners()) {
                r |= l.onDoubleTap(e);
            }
            return r;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            boolean r = false;
            for (GestureDetector.OnDoubleTapListener l : doubleTapListeners()) {
                r |= l.onDoubleTapEvent(e);
            }
            return r;
        }
    }

    @Override
    public void destroy() {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        for (ModularChildrenStateHandler h : mHandlers) {
            h.destroy();
        }
        mHandlers.clear();
        removeAllViewsInLayout();
        mRecycleBin.clear();
        mMeasureViews.clear();
    }
}
