package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.core.app.ModuleDependency;

/**
 * The app's download and image cache, a folder below the app's cache directory.
 */
public class CWMCache extends CWModule {
    public static final String ID         = CWMCache.class.getName();
    public static final String CACHE_NAME = "cwcache";

    private final ServiceCacheObserver mObserver;

    public CWMCache(ServiceCacheObserver observer, ModuleDependency... deps) {
        super(ID, deps);
        mObserver = observer;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
        mObserver.registerCache(CACHE_NAME);
    }

    /**
     * Empties all caches of the app.
     */
    public void clearCache() {
        mObserver.clearCaches();
    }
}
