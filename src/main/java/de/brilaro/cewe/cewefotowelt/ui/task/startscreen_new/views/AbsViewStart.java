package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.widget.FrameLayout;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * A view that the start screen shows as its content.
 */
public abstract class AbsViewStart extends FrameLayout {
    private final ViewContext mViewContext;

    public AbsViewStart(ViewContext ctx) {
        super(ctx.getContext());
        mViewContext = ctx;
    }

    public ViewContext getViewContext() {
        return mViewContext;
    }

    /**
     * @return true if the view handled the back button
     */
    public boolean onClickBackButton() {
        return false;
    }
}
