package de.brilaro.android.core.modules;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.core.app.IModule;

/**
 * The modules of one activity (deprecated android module system): looked up by type.
 */
@Deprecated
public class ModuleManagerActivity {
    private final List<IModule> mModules = new ArrayList<>();

    public synchronized void add(IModule module) {
        mModules.add(module);
    }

    public synchronized boolean remove(IModule module) {
        return mModules.remove(module);
    }

    /**
     * @return the first module of the type, or null
     */
    public synchronized <T> T getModule(Class<T> type) {
        for (IModule m : mModules) {
            if (type.isInstance(m)) {
                return type.cast(m);
            }
        }
        return null;
    }
}
