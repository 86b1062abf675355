package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.os.Bundle;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_Advertisement_CMP;

/**
 * The workspace: the customer's projects on the device and in the photo cloud
 * ({@link ViewWorkspace}), kept in sync by {@link ServiceProjects}.
 */
public class UIS_Workspace extends AbsUIS<UIController<?>, WDYActivity> {
    private final ViewWorkspace mContent;

    public UIS_Workspace(UIController<?> controller, ServiceProjects service) throws SwitchingException {
        super(controller, UIS_Workspace.class.getName());
        mContent = new ViewWorkspace(controller, service, () -> {
            goBack();
            return true;
        });
        addView(mContent);
    }

    /**
     * Going back to the workspace (from a project opened in it): the controller finds this
     * constructor by its parameter types.
     */
    public UIS_Workspace(UIController<?> controller, Bundle savedInstanceState) throws SwitchingException {
        this(controller, controller.getCEWE().getModule(CWMWorkspace.class).getServiceWorkspace());
    }

    /**
     * Leaves the action mode first, then the workspace (to the screen it was opened from).
     */
    @Override
    public boolean dispatchBackButtonClick() {
        if (mContent.isActionModeActive()) {
            mContent.exitActionMode();
            mContent.setupActionBar();
            return true;
        }
        goBack();
        return true;
    }

    private void goBack() {
        // after an order (its cloud offer opens the workspace) to the start screen
        if (UIS_Advertisement_CMP.class.equals(getController().getLastStateFromHistory()) || !super.dispatchBackButtonClick()) {
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
        }
    }

    @Override
    protected void onAppear() {
        mContent.setupActionBar();
    }

    @Override
    public void activityOnResume() {
        mContent.activityOnResume();
    }

    @Override
    public void activityOnPause() {
        super.activityOnPause();
        mContent.activityOnPause();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mContent.layout(0, t, mController.getWidth(), mController.getHeight());
    }
}
