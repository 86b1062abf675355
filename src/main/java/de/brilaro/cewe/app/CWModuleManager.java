package de.brilaro.cewe.app;

import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.ModuleDependency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

/**
 * Creates the app's modules in their dependency order: a module is submitted to the executor as
 * soon as every module it depends on has been created, so independent modules are created in
 * parallel. A failed module stops all modules that depend on it, directly or not.
 */
public class CWModuleManager extends AbsModuleManager<CWModule> {
    private final ExecutorService             mExec;
    private final Map<String, CWModule>       mModules = new LinkedHashMap<>();
    private final Map<String, ModuleState>    mStates  = new HashMap<>();
    private final Map<String, Throwable>      mFailures = new HashMap<>();
    /**
     * Counts the resets, so a creation that was submitted before a reset does not continue the
     * startup of the next round.
     */
    private int                               mRound;
    private boolean                           mStarted;

    public CWModuleManager(ExecutorService exec, List<CWModule> modules) {
        mExec = exec;
        for (CWModule module : modules) {
            if (mModules.put(module.getId(), module) != null) {
                throw new IllegalArgumentException("two modules with the id " + module.getId());
            }
            mStates.put(module.getId(), ModuleState.PENDING);
        }
        for (CWModule module : modules) {
            for (ModuleDependency dep : module.getDependencies()) {
                if (!mModules.containsKey(dep.getId())) {
                    throw new IllegalArgumentException(module.getId() + " depends on the unknown module " + dep.getId());
                }
            }
        }
        checkNoCycle();
    }

    private void checkNoCycle() {
        Map<String, Integer> mark = new HashMap<>();
        for (String id : mModules.keySet()) {
            visit(id, mark, new ArrayList<>());
        }
    }

    private void visit(String id, Map<String, Integer> mark, List<String> path) {
        Integer m = mark.get(id);
        if (m != null && m == 2) {
            return;
        }
        path.add(id);
        if (m != null) {
            throw new IllegalArgumentException("cyclic module dependencies: " + path);
        }
        mark.put(id, 1);
        for (ModuleDependency dep : mModules.get(id).getDependencies()) {
            visit(dep.getId(), mark, path);
        }
        mark.put(id, 2);
        path.remove(path.size() - 1);
    }

    /**
     * Submits every pending module whose dependencies are all created. Each completed creation
     * calls this again, which carries the startup on to the dependents.
     */
    public synchronized void start() {
        mStarted = true;
        for (CWModule module : mModules.values()) {
            if (mStates.get(module.getId()) == ModuleState.PENDING && dependenciesStarted(module)) {
                mStates.put(module.getId(), ModuleState.STARTING);
                final int round = mRound;
                mExec.submit(() -> create(module, round));
            }
        }
    }

    private boolean dependenciesStarted(CWModule module) {
        for (ModuleDependency dep : module.getDependencies()) {
            if (mStates.get(dep.getId()) != ModuleState.STARTED) {
                return false;
            }
        }
        return true;
    }

    private void create(CWModule module, int round) {
        synchronized (this) {
            if (round != mRound) {
                return;
            }
        }
        fireModuleInitStarted(module);
        try {
            module.onModuleCreate(this);
        } catch (Throwable t) {
            Throwable cause = t instanceof CWModule.ModuleCreateFailed ? t.getCause() : t;
            LoggerFactory.getLogger(CWModuleManager.class).error("module {} failed", module.getId(), cause);
            if (onModuleFailed(module, cause)) {
                create(module, round);
                return;
            }
            synchronized (this) {
                if (round != mRound) {
                    return;
                }
                mStates.put(module.getId(), ModuleState.FAILED);
                mFailures.put(module.getId(), cause);
            }
            return;
        }
        synchronized (this) {
            if (round != mRound) {
                return;
            }
            mStates.put(module.getId(), ModuleState.STARTED);
        }
        fireModuleInitComplete(module);
        start();
    }

    /**
     * Called on the creating thread when a module could not be created.
     *
     * @return true to create the module again, false to leave it failed (its dependents then
     * stay pending)
     */
    protected boolean onModuleFailed(CWModule module, Throwable cause) {
        return false;
    }

    /**
     * Resets every module (dependents before their dependencies) and marks all as pending again;
     * {@link #start()} creates them anew.
     */
    public void reset() {
        List<CWModule> modules;
        synchronized (this) {
            mRound++;
            mStarted = false;
            modules = new ArrayList<>(mModules.values());
            for (String id : mModules.keySet()) {
                mStates.put(id, ModuleState.PENDING);
            }
            mFailures.clear();
            clearCompleted();
        }
        Collections.reverse(modules);
        for (CWModule module : modules) {
            module.reset(this);
        }
    }

    /**
     * @return the module that is an instance of the given type (the first one declared), created
     * or not, or null if there is none
     */
    public <T> T getModule(Class<T> type) {
        for (CWModule module : mModules.values()) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    /**
     * @return the module of this id, also while it is not yet created
     */
    public CWModule getPendingModule(String id) {
        return mModules.get(id);
    }

    public List<CWModule> getModules() {
        return new ArrayList<>(mModules.values());
    }

    public synchronized ModuleState getModuleState(String id) {
        ModuleState state = mStates.get(id);
        return state == null ? ModuleState.UNKOWN : state;
    }

    public synchronized Map<String, ModuleState> getModuleStates() {
        return new LinkedHashMap<>(mStates);
    }

    public synchronized Throwable getFailure(String id) {
        return mFailures.get(id);
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    /**
     * Runs work of a module that must not hold up the startup; a failure is logged.
     */
    public Future<?> executeBackground(String name, Callable<?> task) {
        return mExec.submit(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                LoggerFactory.getLogger(CWModuleManager.class).error("background task '{}' failed", name, e);
                throw e;
            }
        });
    }
}
