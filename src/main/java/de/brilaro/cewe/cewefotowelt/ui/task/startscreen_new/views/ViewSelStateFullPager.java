/*
 * Shows the sibling states of the current state as pages of a pager with a navigation bar.
 * Construction runs init, which forks a thread that first stops any earlier init thread, loads the
 * sibling list and then posts to the UI thread to register a page-change listener, set the adapter
 * and jump to the page of the current state. Selecting a page switches this view's state, persists
 * it, notifies the page if it is a choice page and drops any saved hierarchy state. A static field
 * remembers the pager that ran init most recently, so other code can reach it until it detaches.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewNavbarAndPager;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A view which displays a view pager in combination with a navigation bar, showing the sibling
 * {@link ISelectionState}s of the given state as pages.
 */
public class ViewSelStateFullPager extends AbsViewSelState<ISelectionState> {

    /**
     * Holds the navbar and the pager; init creates a new instance each time it runs.
     */
    private ViewNavbarAndPager mContent;
    private List<ISelectionState> mStates;
    private static ViewSelStateFullPager
            sCurrentPager;
    /**
     * Stores the actual saved instance state. Must be accessed via {@link #setSavedState(SparseArray)}
     * and {@link #popState()}
     * @see {@link #saveState()}
     */
    SparseArray<Parcelable> mSavedState;
    /**
     * The thread forked by the latest init. The next init passes it to killThread before loading
     * states, so two loaders never keep running side by side.
     */
    Thread               mInitThread;

    public ViewSelStateFullPager(ViewContext context, ISelectionState state) {
        super(context, state);
        init();
    }

    private void init() {
        // The most recently constructed pager becomes the global current pager. A detaching
        // instance clears the field only if it is still the registered one.
        sCurrentPager = this;

        mContent = new ViewNavbarAndPager(getContext());

        setBackground(getContext().getResources()
                                  .getDrawable(R.drawable.default_structured_background));

        mContent.getNavbar().setSmoothScroll(false);

        mContent.getPager().setOffscreenPageLimit(1);
        addView(mContent);

        // Read before the field is overwritten, so the new thread stops the old one and not
        // itself.
        Thread last = mInitThread;
        mInitThread = Forked.fork(() -> {
            try {
                Interrupt.killThread(last);
            } catch (InterruptedException e) {
                // An interrupt while stopping the old thread ends this run before any page is
                // built.
                return;
            }

            // Loaded off the UI thread; getStates caches the list, so the adapter and the listener
            // index the same list.
            final List<ISelectionState> states = getStates();

            // we need to start the initialization on the ui thread
            post(() -> {
                mContent.getPager().addOnPageChangeListener(new ViewPager2.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    // The position indexes the cached state list, the same list that supplies the
                    // adapter's pages.
                    @Override
                    public void onPageSelected(int position) {

                        // switch state
                        setState(getStates().get(position));

                        // save as actual position
                        UtilSelectionState.saveSelectionState(getContext(),
                                                              getStates().get(position));

                        // promote page selection event
                        final View pageSelected = findViewWithTag(position);
                        if (pageSelected instanceof ViewSelStateChoicePage) {
                            ((ViewSelStateChoicePage) pageSelected).onSelected();
                        }

                        // invalidate recent saved state
                        setSavedState(null);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                mContent.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return states.size();
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        final View pageView = initPageView(states.get(position));
                        // Tagged with its boxed position, so onPageSelected and onClickBackButton
                        // can find the page by index with findViewWithTag.
                        pageView.setTag(position);
                        container.addView(pageView);
                        // The page of this view's own state is told it is selected as soon as it
                        // is built; if the state is not in the list, indexOf gives -1 and no page
                        // matches.
                        if (position == states
                                .indexOf(ViewSelStateFullPager.this.getState()) && pageView instanceof ViewSelStateChoicePage) {
                            final ViewSelStateChoicePage page = (ViewSelStateChoicePage) pageView;
                            page.onSelected();
                        }
                        return pageView;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView((View) object);
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return initPageTitle(states.get(position));
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        // instantiateItem returns the page view itself as the key, so identity is
                        // the test.
                        return view == object;
                    }
                });

                // as the last action, invoke the page change
                try {
                    // If the current state is missing from the list, indexOf gives -1; a
                    // NullPointerException from this call is logged and not rethrown, so the
                    // posted task ends quietly.
                    mContent.getPager().setCurrentItem(states.indexOf(getState()), false);
                } catch (NullPointerException e) {
                    final Logger logger = LoggerFactory.getLogger(getClass());
                    logger.error("Setup actionbar failed", e);
                }
            });
        });
    }

    public void switchToPage(int index) {
        mContent.getPager().setCurrentItem(index);
    }

    /**
     * Each call starts a fresh array filled from the whole view hierarchy; it stays until popState
     * or a page change clears it.
     */
    public SparseArray<Parcelable> saveState() {
        mSavedState = new SparseArray<>();
        saveHierarchyState(mSavedState);
        return mSavedState;
    }

    public void setSavedState(SparseArray<Parcelable> sparseArray) {
        mSavedState = sparseArray;
    }

    /**
     * Hands out the saved state once: a second call returns null until saveState runs again.
     */
    public SparseArray<Parcelable> popState() {
        SparseArray<Parcelable> state = mSavedState;
        mSavedState = null;
        return state;
    }

    protected View initPageView(ISelectionState state) {
        return state.createChoiceView(getViewContext());
    }

    protected String initPageTitle(ISelectionState state) {
        return state.getPageTitle(getViewContext());
    }

    public final ViewNavbarAndPager getContent() {
        return mContent;
    }

    /**
     * Built on first use and kept; setup does not reset it, so a re-init reuses the same list.
     */
    public final List<ISelectionState> getStates() {
        if (mStates == null) {
            mStates = initStates();
        }
        return mStates;
    }

    protected List<ISelectionState> initStates() {
        return UtilSelectionState.getSiblings(getViewContext(), getState());
    }

    @Override
    public boolean onClickBackButton() {
        // The page at the current index is found by its position tag. The page handles back first,
        // and the superclass is only asked when the page did not handle it or is not an
        // AbsViewStart.
        final View currentView = mContent.getPager()
                                         .findViewWithTag(mContent.getPager().getCurrentItem());

        boolean applied = false;
        if (currentView instanceof AbsViewStart) {
            applied = ((AbsViewStart) currentView).onClickBackButton();
        }

        return applied || super.onClickBackButton();
    }

    @Override
    public void setup() {
        // Clears the children and reruns init, which registers this pager again as the current one
        // and stops the previous init thread.
        removeAllViews();
        init();
    }


    @Override
    protected void onApplyState() {
        super.onApplyState();
        onConfigureActionbar();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // invalidate singleton, if it's still registered
        if (sCurrentPager == this) {
            sCurrentPager = null;
        }
    }

    public void onConfigureActionbar() {
        // The back handler given to the action bar is this class's own, so action bar back presses
        // also reach the current page first.
        UtilActionbar.configureWithState(getViewContext(), getState(), this::onClickBackButton);
    }

    /**
     * Used as common access point for actionbar actions
     * @return the currently used {@link ViewSelStateFullPager} or null for any reason
     */
    public static ViewSelStateFullPager getCurrentPager() {
        // Null before any pager has run init and after the registered pager detaches.
        return sCurrentPager;
    }
}
