/*
 * Holds at most one content view for a screen, swaps it in through setContentView, and passes
 * measure and layout straight on to it so that it spans the controller's size. Until a view has
 * been set, measuring and layout do nothing.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * Base of the screens that show one content view filling the screen.
 */
public abstract class AbsUISContent<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {
    private View mContent;

    protected AbsUISContent(UICtrl controller, String id) throws SwitchingException {
        super(controller, id);
    }

    /**
     * Shows the view as the whole screen (replacing an earlier one).
     */
    protected void setContentView(View content) {
        // The earlier view is taken out first, so only one child is ever measured and laid out.
        if (mContent != null) {
            removeView(mContent, false);
        }
        mContent = content;
        addView(content);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mContent != null) {
            mContent.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mContent != null) {
            // The view runs from x 0 to the controller's width and from the given top to the
            // controller's height. The l, r and b passed in are not used.
            mContent.layout(0, t, mController.getWidth(), mController.getHeight());
        }
    }
}
