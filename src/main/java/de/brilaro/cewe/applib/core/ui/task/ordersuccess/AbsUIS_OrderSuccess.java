package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTOrderInformation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * Base of the screens that follow a placed order: it records the order with the ordered projects.
 */
public abstract class AbsUIS_OrderSuccess<UICtrl extends UIController<?>> extends AbsUIS<UICtrl, WDYActivity> {

    protected AbsUIS_OrderSuccess(UICtrl controller, String stateDescription) throws SwitchingException {
        super(controller, stateDescription);
    }

    /**
     * Reports the ordered projects (whose videos were encoded as H.264) to the analytics.
     */
    protected void trackH264Usage(List<String> projectIds) {
        getCEWE().getModule(CWMAnalytics.class).getAnalytics().trackH264Usage(projectIds);
    }

    /**
     * Records each order with its projects in the workspace, so a project knows in which orders
     * it went. A project that can't be written is logged and skipped.
     */
    protected void writeOrderInformationToProjects(Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIds) {
        if (orderInformationToProjectIds == null) {
            return;
        }
        CWWorkspace workspace = getWorkspace();
        for (Map.Entry<DTOrderInformation.CWOrderInfomation, Set<String>> entry : orderInformationToProjectIds.entrySet()) {
            for (String projectId : entry.getValue()) {
                Result<DataSource, DSErr> data = workspace.loadProjectDataSource(projectId);
                Result<?, DSErr> written = data.hasErr() ? data : data.get().execute(DataSource.IsolationLevel.Default,
                        t -> CWProjectIndex.addOrderInformation(t, projectId, entry.getKey()));
                if (written.hasErr()) {
                    getLogger().warn("order information not written to project {}: {}", projectId, written.getErr());
                } else {
                    workspace.updateIndex(projectId);
                }
            }
        }
    }
}
