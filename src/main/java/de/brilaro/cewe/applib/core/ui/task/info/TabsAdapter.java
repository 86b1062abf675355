/*
 * Supplies the five info pages to a ViewPager, creating each page on first request and caching it
 * by position so later requests return the same instance. Titles come from the string ids in
 * mTabs, whose order fixes the page count and the title of each position. instantiateItem also
 * accepts a null container, in which case it returns the cached or new page without attaching it.
 * destroyItem with a container detaches the page, releases it through onDestroy and drops it from
 * the cache.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.R;

/**
 * Pager adapter providing the pages of the info screen.
 */
public class TabsAdapter extends PagerAdapter {

    /**
     * Order matters: position 0 maps to ViewCustomerService, and the list in UIS_Info shows
     * entries 1 to 4.
     */
    public static final int[] mTabs = {R.string.hl_title, R.string.tabs_impressum, R.string.tabs_agb, R.string.tabs_privacy_policy,
            R.string.tabs_about_software};

    private AbsInfoView[] mPages = new AbsInfoView[mTabs.length];
    protected Context mContext;

    public TabsAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public AbsInfoView instantiateItem(ViewGroup container, int position) {
        // A cached page is taken out of the container before being added again, so re-adding it
        // does not fail because it already has that parent.
        if (mPages[position] != null && container != null) {
            container.removeView(mPages[position]);
        }

        // Each case reuses the cached page or constructs the page type for that position; any
        // position outside 0 to 4 throws.
        switch (position) {
            case 0: {
                AbsInfoView cv;
                if (mPages[position] != null) {
                    cv = mPages[position];
                } else {
                    cv = new ViewCustomerService(mContext);
                }
                if (container != null) {
                    container.addView(cv);
                }
                mPages[0] = cv;
                return cv;
            }
            case 1: {
                AbsInfoView cv;
                if (mPages[position] != null) {
                    cv = mPages[position];
                } else {
                    cv = new ViewContact(mContext);
                }
                if (container != null) {
                    container.addView(cv);
                }
                mPages[1] = cv;
                return cv;
            }
            case 2: {
                AbsInfoView ci;
                if (mPages[position] != null) {
                    ci = mPages[position];
                } else {
                    ci = new ViewTerms(mContext);
                }
                if (container != null) {
                    container.addView(ci);
                }
                mPages[2] = ci;
                return ci;
            }
            case 3: {
                AbsInfoView si;
                if (mPages[position] != null) {
                    si = mPages[position];
                } else {
                    si = new ViewPrivacyPolicy(mContext);
                }
                if (container != null) {
                    container.addView(si);
                }
                mPages[3] = si;
                return si;
            }
            case 4: {
                AbsInfoView ai;
                if (mPages[position] != null) {
                    ai = mPages[position];
                } else {
                    ai = new ViewAbout(mContext);
                }
                if (container != null) {
                    container.addView(ai);
                }
                mPages[4] = ai;
                return ai;
            }
            default: {
                throw new RuntimeException("There are some problem with your tabs!");
            }
        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (container != null) {
            container.removeView((View) object);
        }

        // Only with a container is the cached page released; with a null container it stays cached
        // and is not destroyed.
        if (mPages[position] != null && container != null) {
            mPages[position].onDestroy();
            mPages[position] = null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mTabs[position]);
    }

    @Override
    public int getCount() {
        return mTabs.length;
    }

    @Override
    public boolean isViewFromObject(View container, Object obj) {
        // instantiateItem returns the page itself as its key, so an identity check is enough.
        return container == obj;
    }
}
