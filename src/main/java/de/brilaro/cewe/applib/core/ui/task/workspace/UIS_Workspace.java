package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;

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
     * Leaves the action mode first, then the workspace (to the start screen).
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
        ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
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
