package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.ViewTimeLine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import std.Result;

/**
 * Base of the order screens: the calculated cart that is ordered, the checkout's step line, and
 * one content view that fills the screen.
 */
public abstract class AbsUIS_Fulfillment<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUIS<UICtrl, Act> {

    /**
     * The cart that is ordered; null while a resumed purchase runs.
     */
    protected CartOrderpartsCalculations mCartCalculated;
    /**
     * The checkout's step line, if the order was started from a screen that shows it.
     */
    protected final ViewTimeLine mTimeLine;
    private View mContent;

    protected AbsUIS_Fulfillment(UICtrl controller, CartOrderpartsCalculations cart, ViewTimeLine timeLine) throws SwitchingException {
        super(controller, "fulfillment");
        mCartCalculated = cart;
        mTimeLine = timeLine;
    }

    /**
     * Shows the view as the whole screen (replacing an earlier one).
     */
    protected void setContentView(View content) {
        if (mContent != null) {
            removeView(mContent, false);
        }
        mContent = content;
        addView(content);
    }

    /**
     * Opens the project of the workspace in its editor; a project that can't be loaded is logged.
     */
    protected void openWorkspaceProject(CWWorkspace workspace, String projectId) {
        Result<CWProject, ?> loaded = workspace.load(projectId);
        if (loaded.isOk()) {
            ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), null, loaded.get(), false);
        } else {
            getLogger().warn("cannot open project {} of the order", projectId);
        }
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
            mContent.layout(0, t, mController.getWidth(), mController.getHeight());
        }
    }
}
