/*
 * Overrides only measuring, so paging itself behaves as in ViewPager.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view pager that, when its height is not fixed, is as high as its highest page.
 */
public class ViewPager2 extends ViewPager {
    public ViewPager2(Context context) {
        super(context);
    }

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under EXACTLY the parent's height is kept. Otherwise each page is measured at its
        // natural height and the largest is used; for example, pages of 300 and 450 pixels give an
        // exact height of 450.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            // With no pages, or only zero-height ones, the original height spec is passed on
            // unchanged.
            if (height > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
