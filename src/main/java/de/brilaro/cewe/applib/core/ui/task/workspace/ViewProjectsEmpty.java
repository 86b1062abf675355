package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * The placeholder row of an empty project list (on the device, or in the cloud in ONLINE mode).
 */
public class ViewProjectsEmpty extends TextView {

    public ViewProjectsEmpty(Context context, AdapterProjects.ViewMode viewMode) {
        super(context);
        int padding = 3 * UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setText(viewMode == AdapterProjects.ViewMode.ONLINE ? R.string.workspace_no_projects_online : R.string.workspace_no_projects_local);
    }

    public void setModel(ViewModel model) {
        setTag(model);
    }
}
