/*
 * Builds the tile for a project kept on the device on top of ViewProject. It gives the project's
 * own id as the primary id and adds one Delete entry to the tile's popup menu, passing along
 * whether the project also has a cloud copy.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.widget.PopupMenu;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.project.DTRemoteProjectId;

/**
 * The tile of a project on the device.
 */
public class ViewProjectLocal extends ViewProject {

    public ViewProjectLocal(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects,
                            AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider, ProjectsDataSet dataSet) {
        super(context, analytics, serviceProjects, mobileWarningInfoProvider, dataSet);
    }

    @Override
    protected String getPrimaryProjectId() {
        return getProjectId();
    }

    /**
     * Delete (with its cloud copy, if it has one).
     */
    @Override
    protected void onOpenMenu(PopupMenu menu) {
        // The cloud copy is judged by a remote project id on the DTO, read when the menu opens
        // rather than when the item is tapped.
        boolean online = getModel().getDTO().get(DTRemoteProjectId.class, null) != null;
        menu.getMenu().add(R.string.workspace_action_delete).setOnMenuItemClickListener(item -> {
            onDelete(online);
            // Returning true marks the tap as handled.
            return true;
        });
    }
}
