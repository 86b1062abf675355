package de.brilaro.android.core.modules.application;

import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;

/**
 * Base of the modules of the (deprecated) android module system: an id and the ids of the
 * modules it depends on.
 */
@Deprecated
public abstract class AbsModule implements IModule {
    private final String mId;
    private final ModuleDependency[] mDependencies;

    protected AbsModule(String id, ModuleDependency... dependencies) {
        mId = id;
        mDependencies = dependencies == null ? new ModuleDependency[0] : dependencies.clone();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public ModuleDependency[] getDependencies() {
        return mDependencies.clone();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mId + ")";
    }
}
