/*
 * Shows the user's projects as swipeable pages under a tab strip. One page lists all visible
 * project types, and one page each covers photobooks, pure books, photos, photoscreens, cards,
 * postcards, calendars and mobile cases. The constructor builds the tab model from the shared
 * ProjectsDataSet, dropping every category that has no projects. It then hands the model to an
 * AdapterPageWorkspace and links the tab strip to the pager. onMeasure and onLayout stack the two
 * children themselves: the strip gets a fixed height and the pager fills the remaining height.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * View which holds one tab per project category and one containing all projects.
 */
public class ViewProjectsWithTabs extends LinearLayout
{
    /**
     * The category specific act := the viewpager containing one tab per category section
     */
    protected ViewPager mMainPager;
    /** The navigation bar to switch section */
    protected PagerSlidingTabStrip mNavbar;

    /**
     * Also used by the page listener below, which clears its selections on every page change.
     */
    private final AdapterPageWorkspace mAdapterWorkspace;

    /**
     * Strip height in pixels, taken from 49 dp on tablets and 35 dp otherwise; onMeasure forces
     * the strip to exactly this height.
     */
    private final int SUBBAR_HEIGHT;
    private final ProjectsDataSet mProjectsDataSet;

    private ProjectType[] mVisibleProjectTypes;


    /**
     * @param projectScrollViewFactory mutual view instances for the different sections
     * @param projectsDataSet          the mutual project data set
     * @param analyticsCewe            the ga tracker
     * @param visibleProjectTypes      the project types shown in the tab containing all projects
     */
    public ViewProjectsWithTabs(Context context, ProjectScrollViewFactory projectScrollViewFactory, ProjectsDataSet projectsDataSet, AbsAnalyticsCewe
            analyticsCewe, ProjectType[] visibleProjectTypes)
    {
        super(context);
        mProjectsDataSet = projectsDataSet;
        mVisibleProjectTypes = visibleProjectTypes;
        SUBBAR_HEIGHT = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 49 : 35);

        mMainPager = new ViewPager(getContext());

        // createModel reads mVisibleProjectTypes and mProjectsDataSet, so both must be assigned
        // before this call.
        List<AdapterPageWorkspace.ViewModelTab> model = createModel();
        mAdapterWorkspace = new AdapterPageWorkspace(projectScrollViewFactory, mProjectsDataSet, analyticsCewe, model);
        mMainPager.setAdapter(mAdapterWorkspace);

        // Keeps up to five pages on each side of the current one alive, so with at most nine tabs
        // nearly all pages stay built while swiping.
        mMainPager.setOffscreenPageLimit(5);

        mMainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // A selection made on one page does not carry over; it is dropped as soon as
                // another page becomes current.
                mAdapterWorkspace.clearAllSelections();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        mNavbar = new PagerSlidingTabStrip(getContext());

        // The same 3 dp thickness is used for the grey underline and for the selected-tab
        // indicator.
        int sz = UIProperties.dipToPix(3f);
        mNavbar.setUnderlineHeight(sz);
        mNavbar.setUnderlineColor(Color.parseColor("#808080"));
        mNavbar.setIndicatorHeight(sz);
        mNavbar.setDividerEnabled(false);
        mNavbar.setAllCaps(false);
        mNavbar.setTabPaddingLeftRight(UIProperties.dipToPix(12));
        mNavbar.setTypeface(null, Typeface.NORMAL);


        // The size is given in sp and converted to pixels through the display metrics, then
        // truncated to an int, for example 15 sp at scale 2.0 gives 30 px.
        mNavbar.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, UIProperties.IsScreenTablet() ? 20 : 15, getContext().getResources
                ().getDisplayMetrics()));
        mNavbar.setViewPager(mMainPager);
        mNavbar.setIndicatorColor(getContext().getResources().getColor(R.color.pager_indicator_color));


        // Children are added strip first, then pager, but onLayout places them explicitly rather
        // than relying on LinearLayout.
        setOrientation(LinearLayout.VERTICAL);

        // and finally setup the child views
        addView(mNavbar);
        addView(mMainPager);
    }

    /**
     * Builds the nine tabs in a fixed order, the first covering all visible types and the rest one
     * category each. For each tab it sums the grouped project counts of the categories its types
     * map to and stores the sum with setEntries. Tabs whose sum is zero are removed. For example,
     * if groupBy returns CALENDAR→3 and no other entries, only the all-projects tab (if its types
     * include a calendar type) and the calendar tab remain.
     */
    private List<AdapterPageWorkspace.ViewModelTab> createModel()
    {
        List<AdapterPageWorkspace.ViewModelTab> res = new ArrayList<AdapterPageWorkspace.ViewModelTab>();

        res.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.editor_layout_imagecountall),mVisibleProjectTypes));
        res.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.pl_product_photobook), ProjectCategory.PHOTOBOOK));
        res.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.pl_product_photobook_pure), ProjectCategory.PUREBOOK));
        res.add(new AdapterPageWorkspace.ViewModelTab(ProductData.getPhotoprintProductName(getContext()), ProjectCategory.PHOTO));
        res.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.st_tile_title_photoscreens), ProjectCategory.PHOTOSCREEN));
        res.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.nav_cards), ProjectCategory.CARD));
        res.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.postcard), ProjectCategory.POSTCARD));
        res.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.calendars), ProjectCategory.CALENDAR));
        res.add(new AdapterPageWorkspace.ViewModelTab(getContext().getString(R.string.st_subtop_mobilecase), ProjectCategory.MOBILECASE));

        // now, remove any entry where there is no project
        Map<ProjectCategory,Integer> groupByCategory = mProjectsDataSet.groupBy();

        for (Iterator<AdapterPageWorkspace.ViewModelTab> iterator = res.iterator(); iterator.hasNext(); )
        {
            AdapterPageWorkspace.ViewModelTab viewModelTab = iterator.next();
            //calculate count of projects associated with this tab
            int count = 0;
            for (ProjectType type : viewModelTab.getTypes())
            {
                // Categories absent from the grouping map yield null; the check treats them as
                // zero instead of failing on unboxing.
                Integer c =groupByCategory.get(ProjectCategory.fromType(type));
                if (c != null)
                {
                    count += c;
                }
            }
            viewModelTab.setEntries(count);
            if (count == 0)
            {
                // Removing through the iterator keeps the ongoing iteration valid, which
                // res.remove would not.
                iterator.remove();
            }
        }

        return res;
    }



    /**
     * The super call measures with LinearLayout rules, and the two children are then re-measured
     * so the strip height is fixed and the pager gets the rest.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int wms = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);

        int hms = MeasureSpec.makeMeasureSpec(SUBBAR_HEIGHT, MeasureSpec.EXACTLY);
        mNavbar.measure(wms, hms);

        // Pager height is the parent's height minus the strip, e.g. 1000 px minus 105 px gives
        // exactly 895 px.
        int hp = h - mNavbar.getMeasuredHeight();
        int hpms = MeasureSpec.makeMeasureSpec(hp, MeasureSpec.EXACTLY);
        // Unlike the strip, the pager receives the parent's original width spec unchanged.
        mMainPager.measure(widthMeasureSpec, hpms);
    }

    /**
     * Places the strip at the top across the full measured width and the pager directly below it
     * down to the bottom edge.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int pos = 0;
        int sw = getMeasuredWidth();
        int sh = getMeasuredHeight();

        mNavbar.layout(0, pos, sw, pos + mNavbar.getMeasuredHeight());
        pos += mNavbar.getMeasuredHeight();

        mMainPager.layout(0, pos, sw, sh);
    }
}
