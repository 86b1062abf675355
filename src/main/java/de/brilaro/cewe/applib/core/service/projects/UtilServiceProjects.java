package de.brilaro.cewe.applib.core.service.projects;

import android.content.Context;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResourcesFactory;

import java.io.File;

import std.services.Services;

/**
 * Entry points to the project queue for code that has no {@link ServiceProjects} at hand.
 */
public final class UtilServiceProjects {

    private UtilServiceProjects() {
    }

    /**
     * Queues the upload of the project once the project service runs.
     *
     * @param mcfFolder    where the project is exported to when mcfExport is set
     * @param orderData    the order the project was uploaded for, or null
     * @param uploadSession a session that may only upload (of the order), or null for the customer's
     */
    public static void push(String projectId, Context context, AbsAnalyticsCewe analytics, CWResourcesFactory resources, File mcfFolder,
                            boolean mcfExport, CMPNewProject.OpsOrderData orderData, CMPSession uploadSession) {
        Services.runOnce(context, ServiceProjects.class, (ServiceProjects service) -> service.enqueue(
                new ProjectJobPush(service, projectId, analytics, resources, mcfFolder, mcfExport, orderData, uploadSession, null)));
    }

    /**
     * The order data of the project's upload: the order id; the XTCI token is filled in by the
     * upload when the cloud asks for it.
     */
    public static CMPNewProject.OpsOrderData getOpsOrderData(DTOrderInformation.CWOrderInfomation info, String projectId) {
        return new CMPNewProject.OpsOrderData(info.getOrderId(), null, 0);
    }
}
