package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.widget.PopupMenu;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;

import std.Result;

/**
 * The tile of a project that is only in the photo cloud (its id is the cloud id).
 */
public class ViewProjectRemote extends ViewProject {

    public ViewProjectRemote(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects,
                             AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider, ProjectsDataSet dataSet) {
        super(context, analytics, serviceProjects, mobileWarningInfoProvider, dataSet);
    }

    @Override
    protected String getPrimaryProjectId() {
        return getProjectId();
    }

    /**
     * The preview that the photo cloud holds for the project.
     */
    @Override
    protected Result<IBitmap, ?> loadPreview(String id) {
        return getServiceProjects().getRemotePreview(id);
    }

    /**
     * Download, delete.
     */
    @Override
    protected void onOpenMenu(PopupMenu menu) {
        menu.getMenu().add(R.string.workspace_action_download).setOnMenuItemClickListener(item -> {
            getServiceProjects().pull(getPrimaryProjectId(), getAnalytics());
            return true;
        });
        menu.getMenu().add(R.string.workspace_action_delete).setOnMenuItemClickListener(item -> {
            onDelete(true);
            return true;
        });
    }
}
