/*
 * Stacks three frame slots vertically and puts a caller's view into each. The private set method
 * swaps a slot's child and hides the slot when it gets null.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A column of a header, a content that takes the remaining height, and a footer; header and footer
 * may be missing (null).
 */
public class ViewHeaderContentFooter extends LinearLayout {
    private final FrameLayout mHeader;
    private final FrameLayout mContent;
    private final FrameLayout mFooter;

    public ViewHeaderContentFooter(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mHeader = new FrameLayout(context);
        mContent = new FrameLayout(context);
        mFooter = new FrameLayout(context);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the content all the height that header and footer, sized to
        // their own content, leave.
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHeader(View header) {
        set(mHeader, header);
    }

    public void setContent(View content) {
        set(mContent, content);
    }

    public void setFooter(View footer) {
        set(mFooter, footer);
    }

    private static void set(FrameLayout slot, View view) {
        slot.removeAllViews();
        if (view != null) {
            // Android refuses to add a view that still has a parent, so the view is taken out of
            // its former one first; this lets a view move between slots or layouts.
            if (view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            slot.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // GONE rather than INVISIBLE, so an absent header or footer takes no height and the
        // content grows into it.
        slot.setVisibility(view == null ? GONE : VISIBLE);
    }
}
