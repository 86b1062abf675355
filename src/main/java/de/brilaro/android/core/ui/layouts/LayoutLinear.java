/*
 * Destroys every std.Destroyable child, then detaches all children.
 */
package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout whose destroyable children are destroyed with it.
 */
public class LayoutLinear extends LinearLayout implements std.Destroyable {
    public LayoutLinear(Context context) {
        super(context);
    }

    public LayoutLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void destroy() {
        // Going from the last index down keeps the indices valid even if a child's destroy removes
        // that child from this layout.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof std.Destroyable) {
                ((std.Destroyable) getChildAt(i)).destroy();
            }
        }
        removeAllViews();
    }
}
