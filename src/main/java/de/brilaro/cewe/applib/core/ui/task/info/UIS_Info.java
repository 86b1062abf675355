/*
 * Info screen that shows either the customer-service page alone or a list of the other info topics
 * together with a detail pager. In list mode a fragment-like container holds the list as main view
 * and the pager as a sub view; on tablets the pager is added at once, on phones only when a row is
 * picked. CurrentState records whether the sub view with details is showing. Picking a row moves
 * the pager to that tab, selecting a page updates the action-bar title and the checked row, and
 * back returns from details to the list on phones or leaves the screen. mViewPager is rebuilt with
 * each detail view, and its adapter is cleared when it is replaced or the state changes.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.core.log.Log;

public class UIS_Info extends AbsUISInfo {

    private ViewContainerFragmentLike mMainLayout;
    private ViewPager mViewPager;
    private CurrentState mCurrentState;
    /**
     * Pager position of the shown tab; 0 means the customer-service layout without the list.
     */
    private int mCurrentPosition = 0;
    private UIController mController;
    private ListView mListView;

    public enum CurrentState {
        CATEGORIES, DETAILS
    }

    public UIS_Info(UIController controller) throws SwitchingException {
        this(controller, 0);
    }

    /**
     * position picks the first tab shown: 0 builds the customer-service layout, any other value
     * the list with details.
     */
    public UIS_Info(UIController controller, int position) throws SwitchingException {
        super(controller);
        // Reports this screen's class name as the active analytics screen before the layout is
        // built.
        CWMAnalytics modAnalytics = controller.getCEWE().getModule(CWMAnalytics.class);
        modAnalytics.getAnalytics().setActiveScreen(getClass().getSimpleName(),
                controller.getActivity());

        this.mCurrentPosition = position;
        this.mController = controller;

        setBackgroundColor(Color.WHITE, false);
        initLayoutWithCurrentPosition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole layout at the remembered position, which resets the state and creates
        // a new pager.
        initLayoutWithCurrentPosition();
    }

    private void initLayoutWithCurrentPosition() {

        // The state starts as CATEGORIES even for position 0, where switchToPreviousSubView then
        // returns false and back leaves the screen.
        mCurrentState = CurrentState.CATEGORIES;
        if (mCurrentPosition == 0) {
            setContentView(createDetailView(mController, mCurrentPosition));
            setupActionBar(mController, R.string.customer_service);

        } else {
            mMainLayout = new ViewContainerFragmentLike(getContext(), mController);
            setContentView(mMainLayout);
            mMainLayout.addMainView(createTabList());
            // On tablets the details are added straight away, so the state starts as DETAILS.
            if (mMainLayout.isTabletView()) {
                mCurrentState = CurrentState.DETAILS;
                mMainLayout.addSubView(createDetailView(mController, mCurrentPosition), UIStates.UIDirection.Forward);
            }
        }
    }

    /**
     * Switches to the detail view showing the tab at the given position.
     *
     * @param key
     *            the tab position to show.
     * @return true, if the detail view was switched to.
     */
    private boolean switchToNextSubView(final int key) {
        // From CATEGORIES the detail view is created and added, which already selects key as the
        // pager page; from DETAILS the existing pager is only moved. Example: with details
        // showing, tapping list row 2 passes key 3 and moves the pager to page 3.
        final UIStates.UIDirection direction = UIStates.UIDirection.Forward;
        switch (mCurrentState) {
            case CATEGORIES: {
                mCurrentState = CurrentState.DETAILS;
                View v = createDetailView(mController, key);
                if (v != null) {
                    mMainLayout.addSubView(v, direction);
                    return true;
                }
                break;
            }
            case DETAILS:
                mCurrentPosition = key;
                break;
            default:
                return false;
        }

        // Reached from DETAILS, where the pager from the earlier detail view is still present.
        mViewPager.setCurrentItem(key);
        return true;
    }

    /**
     * Only a phone showing details goes back to the list and resets the title; every other case
     * returns false, so dispatchBackButtonClick leaves the screen.
     */
    private boolean switchToPreviousSubView() {
        final UIStates.UIDirection direction = UIStates.UIDirection.Backward;
        switch (mCurrentState) {
            case CATEGORIES:
                break;
            case DETAILS:
                if (!mMainLayout.isTabletView()) {
                    mCurrentState = CurrentState.CATEGORIES;
                    mMainLayout.addSubView(createTabList(), direction);
                    setupActionBar(mController, R.string.nav_info);
                    return true;
                }
                break;
            default:
                return false;
        }

        return false;
    }

    private View createTabList() {
        // lists all tabs except the first one (customer service)
        final int[] infoEntries = new int[TabsAdapter.mTabs.length - 1];
        // Copies mTabs from index 1, so list row i stands for tab i + 1; with five tabs the list
        // has four rows.
        System.arraycopy(TabsAdapter.mTabs, 1, infoEntries, 0, TabsAdapter.mTabs.length - 1);
        mListView = new ListView(getContext());
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return infoEntries.length;
            }

            @Override
            public String getItem(int position) {
                return mController.getResources().getString(infoEntries[position]);
            }

            @Override
            public long getItemId(int position) {
                // The string resource id doubles as the row id.
                return infoEntries[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Builds a new entry on each call, without using convertView, padded by twice the
                // margin on every side.
                View v = new ViewPriceListEntry(mController.getContext());
                int padding = UIProperties.GetMargin() * 2;
                v.setPadding(padding, padding, padding, padding);
                ((ViewPriceListEntry) v).setTitle(getItem(position));
                return v;
            }
        };

        mListView.setAdapter(adapter);
        // Adding 1 turns the row index back into a pager position.
        mListView.setOnItemClickListener((parent, v, position, id) -> switchToNextSubView(position + 1));
        // Single choice lets onPageSelected mark the current row through setItemChecked.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return mListView;
    }

    private View createDetailView(final UIController aController, int position) {
        // Records position first, so later rebuilds and switches start from the tab shown here.
        mCurrentPosition = position;
        RelativeLayout layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tabs_view, null);
        final PagerSlidingTabStrip strip = (PagerSlidingTabStrip) layout.findViewById(R.id.tabs);


        final int dxLine = UIProperties.dipToPix(3);

        // tricky: force layout height
        if (strip.getLayoutParams() != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) strip.getLayoutParams();
            // 49 dp on tablets and 35 dp on phones; the height is only forced when the strip
            // already has layout params.
            lp.height = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 49 : 35);
        }

        strip.setUnderlineHeight(dxLine);
        strip.setUnderlineColor(0xff808080);
        strip.setSelectedTextColor(mContext.getResources().getColor(R.color.pager_indicator_color));

        strip.setIndicatorHeight(dxLine);
        strip.setDividerEnabled(false);
        strip.setAllCaps(false);
        strip.setTabPaddingLeftRight(UIProperties.dipToPix(4 * 3));
        strip.setTypeface(null, Typeface.NORMAL);
        // Text is 20 sp on tablets and 15 sp on phones, converted to pixels with the display
        // metrics.
        strip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                UIProperties.IsScreenTablet() ? 20 : 15, mContext.getResources().getDisplayMetrics()));

        strip.setIndicatorColor(mContext.getResources().getColor(R.color.pager_indicator_color));

        strip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int pos, float x, int dx) {

            }

            @Override
            public void onPageSelected(int pos) {
            }
        });

        if (mViewPager != null) {
            // Detaches the previous pager's adapter before the field points to the new pager, so
            // the old pages get their destroyItem calls and release their modules.
            mViewPager.setAdapter(null);
        }
        mViewPager = (ViewPager) layout.findViewById(R.id.pager);
        mViewPager.setAdapter(new TabsAdapter(aController.getContext()));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int pState) {
            }

            @Override
            public void onPageScrolled(int pAt, float pPositionOffsetPixels, int pos) {

            }

            @Override
            public void onPageSelected(int pos) {
                // With a null container instantiateItem only returns the cached or a new page,
                // without attaching it to the pager.
                AbsInfoView p = ((TabsAdapter) mViewPager.getAdapter()).instantiateItem(null, pos);
                if (p != null) {
                    UIController.CWActionbarConfigurator c = getActionbarConfigurator();
                    Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISInfo! (Title: " + getRString(R.string.nav_hotline) + ")");
                    // The up action set here leads to goBackUpAction; setupActionBar then applies
                    // the tab's title with its own up action, and the page adds its custom view
                    // before the final apply.
                    c.setHierarchyUpAction(R.string.nav_hotline, new StandardActionbarConfigurator.OnMenuItemClicked() {
                        @Override
                        public void onMenuItemClicked(MenuItem aItem) {
                            goBackUpAction();
                        }
                    });

                    setupActionBar(aController, TabsAdapter.mTabs[pos]);
                    p.setCustomActionBarView(c);
                    c.apply();

                    if (mListView != null) {
                        // List rows are shifted by one against pager positions, so page 3 checks
                        // row 2.
                        mListView.setItemChecked(pos - 1, true);
                    }
                }
            }
        });

        strip.setViewPager(mViewPager);
        // The strip stays bound to the pager but is hidden.
        strip.setVisibility(View.GONE);
        // Selects the start page; on the new pager onPageSelected fires only when position differs
        // from the initial item 0.
        mViewPager.setCurrentItem(position);
        return layout;
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable executeStatechangeAfterRelease) {
        // Clears the pager adapter so its pages are destroyed and release their modules before the
        // base state change runs.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }
        return super.releasePriorStateChange(executeStatechangeAfterRelease);
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back first tries to return from details to the list and otherwise goes to the prior UI
        // state; the press is always reported as handled.
        if (!switchToPreviousSubView()) {
            goBackToPriorUIState();
        }

        return true;
    }

    @Override
    public String getName() {
        // Matches the name given to the base constructor.
        return "info";
    }
}
