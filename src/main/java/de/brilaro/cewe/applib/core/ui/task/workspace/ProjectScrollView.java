package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;

/**
 * The project list of the workspace: a tap on a project on the device opens it in its editor (in
 * action mode it selects the row), a tap on a project that is only in the cloud downloads it; a
 * damaged project, or one whose last job failed, shows its details instead.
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
        if (view instanceof ViewProject && ((ViewProject) view).isTouchOnButton()) {
            // the row's own button ("⋮", cancel) takes its touch
            return;
        }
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
        if (dto.get(DTProjectHealthStatus.class, null) == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
            showDetails(new ViewProjectDetailsDamaged(mController, mServiceProjects, analytics(), null), dto);
            return;
        }
        if (mServiceProjects.getLastFailure(id).isPresent()) {
            showDetails(new ViewProjectDetailsError(mController, mServiceProjects, analytics(), null), dto);
            return;
        }
        open(dto, id, dto.get(DTDisplayName.class, ""));
    }

    private AbsAnalyticsCewe analytics() {
        return ((AdapterProjects) getAdapter()).getAnalytics();
    }

    /**
     * Shows the details of the project full screen; they close (and the screen with them) when an
     * action of theirs is done.
     */
    private void showDetails(ViewProjectDetails details, DTO dto) {
        FullscreenDialog dialog = UtilDialog.createFullscreen(mController, details, dto.get(DTDisplayName.class, ""))
                .setBackButtonListener(Dialog::dismiss).create();
        details.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        Forked.fork(() -> {
            try {
                details.setProject(dto);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Loads the project behind a waiting dialog and opens its editor; a project that can't be read
     * shows the damaged project's details.
     */
    private void open(DTO dto, String projectId, String name) {
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            Result<CWProject, DSErr> project = mServiceProjects.getWorkspace().load(projectId);
            main.run(() -> {
                if (project.hasErr()) {
                    project.logErr();
                    showDetails(new ViewProjectDetailsDamaged(mController, mServiceProjects, analytics(), null), dto);
                    return;
                }
                AbsActivityCewe.setWorkingProject(getContext(), project.get());
                ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, mController, name, project.get(), false);
            });
        });
    }
}
