/*
 * Subclass of PagerSlidingTabStrip that adds no behavior: both constructors pass their arguments
 * straight to the base strip.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the start screen.
 */
public class PagerSlidingTabStrip2 extends PagerSlidingTabStrip {
    public PagerSlidingTabStrip2(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
