package de.brilaro.cewe.app;

import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

/**
 * A unit of the app's startup. The {@link CWModuleManager} creates it once every module named in
 * its dependencies has been created, and destroys or resets it again.
 */
public abstract class CWModule implements IModule {
    private final String             mId;
    private final ModuleDependency[] mDependencies;

    protected CWModule(String id, ModuleDependency... dependencies) {
        mId = id;
        mDependencies = dependencies == null ? new ModuleDependency[0] : dependencies;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public ModuleDependency[] getDependencies() {
        return mDependencies;
    }

    /**
     * Called by the manager once all dependencies run. A {@link CriticalModuleException} of
     * {@link #cwModuleCreate} leaves as the cause of a {@link ModuleCreateFailed}.
     */
    public ModuleLifecycle onModuleCreate(CWModuleManager manager) {
        try {
            cwModuleCreate(manager);
        } catch (CriticalModuleException e) {
            throw new ModuleCreateFailed(this, e);
        }
        return ModuleLifecycle.CREATED;
    }

    public void onModuleDestroy(CWModuleManager manager) {
        cwModuleDestroy(manager);
    }

    /**
     * Called before the manager creates all modules again; the next create follows.
     */
    public void reset(CWModuleManager manager) {
    }

    protected abstract void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException;

    protected void cwModuleDestroy(CWModuleManager manager) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mId + "]";
    }

    /**
     * Carries a module's critical failure out of {@link #onModuleCreate}.
     */
    public static class ModuleCreateFailed extends RuntimeException {
        private final transient CWModule mModule;

        public ModuleCreateFailed(CWModule module, CriticalModuleException cause) {
            super("module " + module.getId() + " failed", cause);
            mModule = module;
        }

        public CWModule getModule() {
            return mModule;
        }
    }
}
