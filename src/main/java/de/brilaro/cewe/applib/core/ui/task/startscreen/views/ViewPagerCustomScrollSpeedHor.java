/*
 * Extends ViewPager so that every page scroll takes a fixed duration. setDurationScroll uses
 * reflection to replace ViewPager's private mScroller with an OwnScroller that ignores the
 * duration the pager asks for.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ViewPagerCustomScrollSpeedHor extends ViewPager
{

    /**
     * Not applied automatically; the pager keeps its stock scroller until setDurationScroll is
     * called.
     */
    public static final int DEFAULT_SCROLL_DURATION = 200;


    public ViewPagerCustomScrollSpeedHor(Context context)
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
            // On any reflection failure, the exception is printed and the existing scroller stays
            // in place.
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
            // The duration the pager computes is discarded, so both a one-page and a multi-page
            // jump last durationScrollMillis, for example 200 ms.
            super.startScroll(startX, startY, dx, dy, durationScrollMillis);
        }
    }

}
