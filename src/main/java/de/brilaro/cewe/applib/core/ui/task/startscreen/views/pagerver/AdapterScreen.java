/*
 * Supplies the pages of a vertical start screen pager: position 0 gets a top view, position 1 the
 * default bottom view and any later position a bottom view built for that position, and subclasses
 * can override each factory. Created views are cached by position, so instantiateItem hands back
 * the same view while it lives, and destroyItem or destroy tear it down and drop it.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.BotProductView;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.BotView;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ICeweScreen;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.TopView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import std.Destroyable;

public abstract class AdapterScreen<UICtrl extends UIController<?>> extends PagerAdapter implements Destroyable {

    /**
     * Extra resources that destroy() releases after the cached views are torn down; subclasses can
     * register into it.
     */
    protected final Destroyables mDestroyables = new Destroyables();

    protected final ICeweScreen mCeweScreen;
    protected final UICtrl mController;

    /**
     * Live page views by position; an entry exists from instantiateItem until destroyItem or
     * destroy.
     */
    private Map<Integer, View> mPages = new HashMap<>();


    public AdapterScreen(ICeweScreen ceweScreen) {

        mCeweScreen = ceweScreen;
        mController = ceweScreen.getUIController();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A cached page is returned as is, without being added to the container a second time.
        if (mPages.containsKey(position)) {
            return mPages.get(position);
        }

        View view;
        if (position == 0) {
            view = createTopView();
        } else if (position == 1) {
            view = createBotView();
        } else {
            view = createBotView(position);
        }

        container.addView(view,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mPages.put(position, view);
        return view;
    }

    /**
     * Walks depth first, children from last to first, emptying each view group bottom up; a plain
     * view or null is left untouched.
     */
    void destroyRecursive(View pView) {

        if (pView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) pView;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                destroyRecursive(child);
            }

            group.removeAllViews();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);

        // If this position was never cached, the view is null and destroyRecursive does nothing.
        View view = mPages.get(position);
        destroyRecursive(view);

        mPages.remove(position);

    }

    protected final String getString(int pResId) {

        return mCeweScreen.getContext().getString(pResId);
    }

    protected final String getString(int pResId, Object ... pArgs) {

        return mCeweScreen.getContext().getString(pResId, pArgs);
    }

    protected View createTopView() {

        return new TopView(mCeweScreen, false);
    }

    /**
     * Delegates with position 1, so overriding createBotView(int) also changes page 1.
     */
    protected View createBotView() {

        return createBotView(1);
    }

    protected View createBotView(int pPosition) {

        return new BotView(mCeweScreen);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem uses the page view itself as the key, so identity is enough.
        return view == object;
    }

    public boolean needsFullRefresh() {

        return false;
    }

    public void onTabSelected() {

    }

    public void onPageChanged(int position) {

        // Only cached pages are checked; a position with no view yields null and nothing scrolls.
        if (mPages.get(position) instanceof BotProductView) {
            ((BotProductView) mPages.get(position)).scrollToAnchor();
        }
    }

    protected Context getContext() {

        return mCeweScreen.getContext();
    }

    protected final String getProjectName() {

        // Fills the created-at string with today's date in the date format from the device
        // settings.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        return getContext().getString(R.string.sc_created_at, dateFormat.format(new Date()));
    }

    @Override
    public void destroy() {

        // Tears down the views, then the registered destroyables, then empties the cache so a
        // later instantiateItem builds fresh views.
        for (View view : mPages.values()) {
            destroyRecursive(view);
        }

        mDestroyables.destroy();
        mPages.clear();
    }
}
