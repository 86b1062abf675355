/*
 * Stacks a styled tab strip of fixed height above a ViewPager2 that fills the remaining space,
 * with the strip bound to the pager in the constructor. onMeasure and onLayout share the rule that
 * the strip takes its measured height from the top only while it is not GONE. Adapter changes go
 * to the pager and then refresh the strip, either at once or through a posted main-thread message.
 * On detach, a delayed Nullifier unbinds the strip and clears the pager adapter, but only if the
 * view is still detached when it runs.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip2;
import de.brilaro.cewe.applib.core.utils.Compat;

import java.lang.ref.WeakReference;

public class ViewNavbarAndPager extends ViewGroup
{
    protected PagerSlidingTabStrip2 mNavbar;
    protected ViewPager2 mViewPager;
    private int SUBBAR_HEIGHT;//die Hoehe der Tabs

    public ViewNavbarAndPager(Context context)
    {
        super(context);
        Context c = getContext();
        setBackgroundColor(getContext().getResources().getColor(R.color.photodesk_side_bar_background));

        // Fixed tab bar height in pixels, used as an exact height spec in onMeasure.
        SUBBAR_HEIGHT = UIProperties.dipToPix(44);

        mNavbar = new PagerSlidingTabStrip2(getContext());
        // Generated ids give each instance's strip and pager distinct ids.
        mNavbar.setId(Compat.generateViewId());
        mNavbar.setUnderlineHeight(UIProperties.dipToPix(1)); //linie unter den Tabs : 1dp dicke
        mNavbar.setUnderlineColor(Color.LTGRAY);
        mNavbar.setUnderlineDistance(UIProperties.dipToPix(6)); //Position der Linie unter den Tabs : 6dp unten
        mNavbar.setSelectedTextColor(c.getResources().getColor(R.color.pager_indicator_color));
        mNavbar.setIndicatorHeight(0); //Indikator für den Tab nicht anzeigen
        mNavbar.setDividerEnabled(false); //KEINE Trennlinien zwischen den Tabs anzeigen
        mNavbar.setAllCaps(false);
        mNavbar.setTabBottomMargin(UIProperties.dipToPix(14)); //Abstand unter den Tabs: 14dp
        mNavbar.setTabPaddingLeftRight(UIProperties.dipToPix(12)); //jede Tab : 12dp links und rechts
        mNavbar.setDividerPadding(UIProperties.dipToPix(16));
        int style = Typeface.NORMAL;
        mNavbar.setTypeface(null, style);
        mNavbar.setTextColor(Color.DKGRAY);
        // 15sp is converted to pixels with the current display metrics and truncated; at a scaled
        // density of 2 this gives 30.
        mNavbar.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, c.getResources().getDisplayMetrics()));
        mNavbar.setIndicatorColor(c.getResources().getColor(R.color.pager_indicator_color));
        mNavbar.setBackgroundColor(Color.WHITE);

        addView(mNavbar);

        mViewPager = new ViewPager2(getContext());
        mViewPager.setId(Compat.generateViewId());
        addView(mViewPager);

        // Binding happens only after both views are children, so the strip can follow page
        // changes.
        mNavbar.setViewPager(mViewPager);
    }

    /**
     * Setzt die Farbe des Textes der Tabs die nicht ausgewählt wurden.
     *
     * @param farbe
     */
    public void setDeselectedTextColor(int farbe)
    {
        mNavbar.setTextColor(farbe);
    }

    /**
     * Setzt den Schriftart des Textes.
     * u.a. <br>
     * - NORMAL : 'Roboto Regular' <br>
     * - BOLD : 'Roboto Bold' <br>
     * - ITALIC : 'Italic' <br>
     * - BOLD_ITALIC : 'Bold + Italic'<br>
     *
     * @param style
     */
    public void setTypeface(int style)
    {
        mNavbar.setTypeface(null, style);
    }

    /**
     * Stellt die Position des Texten in der Tab ein.
     *
     * @param gravity Gravity.NO_GRAVITY, Gravity. TOP, Gravity. BOTTOM, Gravity. LEFT, Gravity.
     *                RIGHT,Gravity. CENTER_VERTICAL, Gravity. FILL_VERTICAL, Gravity. CENTER_HORIZONTAL, Gravity.
     *                FILL_HORIZONTAL,
     *                Gravity.CENTER, Gravity. FILL
     */
    public void setTabContainerGravity(int gravity)
    {
        mNavbar.setTabContainerGravity(gravity);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The super call records this view's own measured size from the incoming specs; the
        // children are measured below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // When the strip is GONE, the pager receives the parent's specs unchanged.
        if (mNavbar != null && mNavbar.getVisibility() != GONE)
        {
            //Navigationbar auf volle Breite und feste Hoehe
            int childHeightSpec = MeasureSpec.makeMeasureSpec(SUBBAR_HEIGHT, MeasureSpec.EXACTLY);
            // For example, an 800px height with SUBBAR_HEIGHT at 88 leaves an exact 712px height
            // spec for the pager.
            mNavbar.measure(childWidthSpec, childHeightSpec);
            //Anteil des restlichen Platzes merken.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height - mNavbar.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        // The pager gets the original width spec, not the EXACTLY spec built for the strip.
        mViewPager.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int w = r - l;
        int h = b - t;
        int usey = 0;

        if (mNavbar.getVisibility() != GONE)
        {
            mNavbar.layout(0, usey, w, usey + mNavbar.getMeasuredHeight());
            usey += mNavbar.getMeasuredHeight();
            h -= mNavbar.getMeasuredHeight();
        }

        // The pager fills whatever height the strip leaves; in an 800px view with an 88px strip,
        // it spans 88 to 800.
        mViewPager.layout(0, usey, w, usey + h);
    }


    public void setAdapter(final PagerAdapter adapter)
    {
        mViewPager.setAdapter(adapter);
        if (adapter != null)
        {
            // The strip refresh is posted as a later main-thread message, so it runs after this
            // call returns. A null adapter skips the refresh.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> mNavbar.notifyDataSetChanged());
        }
    }

    public PagerAdapter getAdapter()
    {
        return mViewPager.getAdapter();
    }


    public ViewPager2 getPager()
    {
        return mViewPager;
    }

    public PagerSlidingTabStrip2 getNavbar()
    {
        return mNavbar;
    }


    public void notifyDatasetChanged()
    {
        // The adapter is notified first, so the strip's synchronous refresh reads the updated
        // adapter.
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        mNavbar.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The delay is 1000 to 1999 ms; a random value of 0.25 gives 1250 ms.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Nullifier(this), (int) (1000 + 1000 * Math.random()));
    }


    /**
     * Holds the view only weakly, so the pending message does not keep a detached view in memory.
     */
    static class Nullifier implements Runnable
    {
        WeakReference<ViewNavbarAndPager> pagerWeakReference;

        public Nullifier(ViewNavbarAndPager pager)
        {
            pagerWeakReference = new WeakReference<>(pager);
        }

        @Override
        public void run()
        {
            final ViewNavbarAndPager pager = pagerWeakReference.get();
            // A non-null window token means the view was attached again before the delay ran out,
            // so its bindings are kept.
            if (pager == null || pager.getWindowToken() != null)
            {
                return;
            }

            // Each teardown step has its own try, so a failure while unbinding the strip still
            // lets the pager adapter be cleared.
            try
            {
                if (pager.mNavbar != null)
                {
                    pager.mNavbar.setViewPager(null);
                }
            }
            catch (Throwable t)
            {

            }
            try
            {
                if (pager.mViewPager != null)
                {
                    pager.mViewPager.setAdapter(null);
                }
            }
            catch (Throwable t)
            {

            }
        }
    }
}
