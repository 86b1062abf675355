package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUISContent;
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
        extends AbsUISContent<UICtrl, Act> {

    /**
     * The cart that is ordered; null while a resumed purchase runs.
     */
    protected CartOrderpartsCalculations mCartCalculated;
    /**
     * The checkout's step line, if the order was started from a screen that shows it.
     */
    protected final ViewTimeLine mTimeLine;

    protected AbsUIS_Fulfillment(UICtrl controller, CartOrderpartsCalculations cart, ViewTimeLine timeLine) throws SwitchingException {
        super(controller, "fulfillment");
        mCartCalculated = cart;
        mTimeLine = timeLine;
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
}
