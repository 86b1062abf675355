/*
 * Extends the vertical ViewPagerVer so that page scrolls take a fixed duration. setDurationScroll
 * uses reflection to write an OwnScroller into the mScroller field, and that scroller replaces
 * whatever duration it is asked for with the configured one.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver.ViewPagerVer;

import java.lang.reflect.Field;

public class ViewPagerCustomScrollSpeedVer extends ViewPagerVer
{

    /**
     * Not applied automatically; it has an effect only when passed to setDurationScroll.
     */
    public static final int DEFAULT_SCROLL_DURATION = 200;

    public ViewPagerCustomScrollSpeedVer(Context context)
    {
        super(context);
    }

    /**
     * Setzt die die länge des Scrollen eines virtuellen Pager in Millisekunde ein.
     *
     * @param durationScrollMillis
     */
    public void setDurationScroll(int durationScrollMillis)
    {
        try
        {
            Field mField;
            // The field is looked up on ViewPager, so Field.set works only if this object is a
            // ViewPager. Otherwise it throws, and the catch leaves the current scroller in place.
            mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            OwnScroller mScroller = new OwnScroller(getContext(), durationScrollMillis);
            mField.set(this, mScroller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public class OwnScroller extends Scroller
    {
        private int durationScrollMillis = 1;

        OwnScroller(Context context, int durationScrollMillis)
        {
            super(context, new DecelerateInterpolator());
            this.durationScrollMillis = durationScrollMillis;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored, so with durationScrollMillis at 200 every scroll
            // lasts 200 ms, however far it goes.
            super.startScroll(startX, startY, dx, dy, durationScrollMillis);
        }
    }

}
