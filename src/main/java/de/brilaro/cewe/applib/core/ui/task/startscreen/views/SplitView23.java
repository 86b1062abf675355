package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Two panes side by side: the left one takes two fifths of the width, the right one three fifths.
 */
public class SplitView23 extends LinearLayout
{
    private final FrameLayout mLeft;
    private final FrameLayout mRight;
    private View mLeftContent;

    public SplitView23(Context ctx)
    {
        super(ctx);
        setOrientation(HORIZONTAL);
        mLeft = new FrameLayout(ctx);
        mRight = new FrameLayout(ctx);
        addView(mLeft, new LayoutParams(0, LayoutParams.MATCH_PARENT, 2));
        addView(mRight, new LayoutParams(0, LayoutParams.MATCH_PARENT, 3));
    }

    /**
     * @param content the view of the left pane, or null for none
     */
    public void setLeftSideContent(View content)
    {
        if (content != mLeftContent)
        {
            mLeft.removeAllViews();
            if (content != null)
            {
                mLeft.addView(content);
            }
            mLeftContent = content;
        }
    }

    public View getLeftSideContent()
    {
        return mLeftContent;
    }

    public void setRightSideContent(View content)
    {
        mRight.removeAllViews();
        mRight.addView(content);
    }
}
