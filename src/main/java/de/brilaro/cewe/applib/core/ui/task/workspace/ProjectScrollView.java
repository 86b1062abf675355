package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;

/**
 * The project list of the workspace: a tap on a project on the device opens it in its editor (in
 * action mode it selects the row), a tap on a project that is only in the cloud downloads it.
 */
public class ProjectScrollView extends ProjectScrollViewFactory.AbsProjectScrollView {
    private final UIController<?> mController;
    private final ViewWorkspace mWorkspaceView;
    private final ServiceProjects mServiceProjects;

    public ProjectScrollView(UIController<?> controller, ViewWorkspace workspaceView, ServiceProjects serviceProjects) {
        super(controller.getContext());
        mController = controller;
        mWorkspaceView = workspaceView;
        mServiceProjects = serviceProjects;
        setChildrenClickable(true);
        getClickedHandler().registerListner((view, index) -> onClicked(view, index));
    }

    private void onClicked(android.view.View view, int index) {
        DTO dto = ((AdapterProjects) getAdapter()).getItem(index).getDTO();
        String source = dto.getDataSourceId();
        if (AdapterProjects.CMP_DTO_ID_VIEW_LOGIN.equals(source) || AdapterProjects.DTO_ID_VIEW_EMPTY.equals(source)) {
            return;
        }
        String id = dto.get(DTId.class).get().getLastSegment();
        if (ProjectsDataSet.REMOTE_ONLY_ID.equals(source)) {
            mServiceProjects.pull(id, ((AdapterProjects) getAdapter()).getAnalytics());
            return;
        }
        if (mWorkspaceView.isActionModeActive()) {
            view.setSelected(!view.isSelected());
            return;
        }
        open(id, dto.get(DTDisplayName.class, ""));
    }

    /**
     * Loads the project behind a waiting dialog and opens its editor; a failure is shown.
     */
    private void open(String projectId, String name) {
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            Result<CWProject, DSErr> project = mServiceProjects.getWorkspace().load(projectId);
            main.run(() -> {
                if (project.hasErr()) {
                    DefaultFutureManager.showExceptionDialog(mController, project.getErr().asException(), null, null, null);
                    return;
                }
                AbsActivityCewe.setWorkingProject(getContext(), project.get());
                ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, mController, name, project.get(), false);
            });
        });
    }
}
