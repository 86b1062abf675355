/*
 * Creates the user's project workspace in the "workspace" folder of the app's files and publishes
 * the workspace, its project service and this module through Services. The workspace is built on
 * the resources module's factory, and the project service is built on top of it. The three
 * registrations stay in fields, so removeServices can withdraw them on a repeated create, on reset
 * and on destroy.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.service.projects.ProjectJob;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * Opens the user's projects (the folder "workspace" of the app's files) once the product data is
 * there, and publishes the workspace, its project synchronization service and itself as services.
 */
public class CWMWorkspace extends AbsCWMWorkspace {
    public static final String FOLDER = "workspace";

    private final AbsApplicationCewe        mApp;
    private CWWorkspace                     mWorkspace;
    private ServiceContainer.DeclaredModule mWorkspaceRef;
    private ServiceContainer.DeclaredModule mRef;
    private ServiceProjects                 mServiceProjects;
    private ServiceContainer.DeclaredModule mServiceProjectsRef;

    public CWMWorkspace(AbsApplicationCewe app, ModuleDependency... deps) {
        super(deps);
        mApp = app;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
        File folder = new File(mApp.getFilesDir(), FOLDER);
        // An existing folder passes at once; mkdirs also creates missing parents, and a failure
        // stops module creation as critical.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new CriticalModuleException("cannot create the workspace folder " + folder);
        }
        // Withdraws the registrations of an earlier create before new ones are provided, so no
        // stale workspace stays published.
        removeServices();
        mWorkspace = new CWWorkspace(folder, manager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory());
        // Photo sources are set before the workspace is provided and started.
        mWorkspace.setPhotoSources(mApp.getVFSPool());
        mWorkspaceRef = Services.provide(mApp, mWorkspace);
        mWorkspaceRef.start();
        mServiceProjects = new ServiceProjects(mApp, mWorkspace, manager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory(),
                ProjectJob.OnlineResourceMode.LOCAL_STYLE);
        mServiceProjectsRef = Services.provide(mApp, mServiceProjects);
        mServiceProjectsRef.start();
        // The module itself is published last, once its workspace and project service are running.
        mRef = Services.provide(mApp, this);
        mRef.start();
    }

    /**
     * Each reference is removed and nulled, so a second call, or a call before any create, does
     * nothing.
     */
    private void removeServices() {
        if (mWorkspaceRef != null) {
            mWorkspaceRef.remove();
            mWorkspaceRef = null;
        }
        if (mRef != null) {
            mRef.remove();
            mRef = null;
        }
        if (mServiceProjectsRef != null) {
            mServiceProjectsRef.remove();
            mServiceProjectsRef = null;
        }
    }

    @Override
    public void reset(CWModuleManager manager) {
        super.reset(manager);
        removeServices();
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager manager) {
        removeServices();
    }

    @Override
    public CWWorkspace getWorkspace() {
        return mWorkspace;
    }

    @Override
    public ServiceProjects getServiceWorkspace() {
        return mServiceProjects;
    }
}
