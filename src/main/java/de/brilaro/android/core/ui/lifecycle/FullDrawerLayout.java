/*
 * Lets the parent measure all children, then measures each visible drawer child again while
 * holding back only mMinDrawerMargin plus the child's own margins, so drawers can nearly fill the
 * width.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

/**
 * A drawer layout whose drawers may be as wide as the layout minus an adjustable margin (the
 * plain DrawerLayout always keeps 64dp free).
 */
public class FullDrawerLayout extends DrawerLayout {
    private int mMinDrawerMargin = 0;

    public FullDrawerLayout(Context context) {
        super(context);
    }

    public void setMinDrawerMargin(int margin) {
        // Negative margins become 0; the new margin takes effect on the next layout.
        mMinDrawerMargin = Math.max(0, margin);
        requestLayout();
    }

    public int getMinDrawerMargin() {
        return mMinDrawerMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !isDrawer(child)) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Example: an exact width of 1080 px, margin 0 and a MATCH_PARENT drawer give a 1080
            // px drawer; a margin of 100 gives 980.
            int widthSpec = getChildMeasureSpec(widthMeasureSpec, mMinDrawerMargin + lp.leftMargin + lp.rightMargin, lp.width);
            int heightSpec = getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);
            child.measure(widthSpec, heightSpec);
        }
    }

    private boolean isDrawer(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        // Gravity is resolved against the layout direction, so START and END count as left or
        // right.
        int absolute = GravityCompat.getAbsoluteGravity(gravity, getLayoutDirection());
        return (absolute & (Gravity.LEFT | Gravity.RIGHT)) != 0;
    }
}
