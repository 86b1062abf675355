package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.app.ModuleDependency;

/**
 * The module that holds the user's projects.
 */
public abstract class AbsCWMWorkspace extends CWModule {
    public static final String ID = AbsCWMWorkspace.class.getName();

    protected AbsCWMWorkspace(ModuleDependency... deps) {
        super(ID, deps);
    }

    public abstract CWWorkspace getWorkspace();

    /**
     * The service that synchronizes the projects of the workspace with the photo cloud.
     */
    public abstract ServiceProjects getServiceWorkspace();
}
