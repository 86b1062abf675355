package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The progress of the app's setup, as the wait screen shows it: the share of the modules (and of
 * the services that report a state of their own through {@link #setFakeModuleState}) that are
 * started, while a setup operation runs.
 */
public final class SetupProgress {

    public interface Listener {
        /**
         * @param progress 0..1
         * @param running  false once the operation is stopped
         */
        void onSetupProgress(float progress, boolean running);
    }

    private static final List<Listener>                         sListeners  = new CopyOnWriteArrayList<>();
    private static final Map<String, AbsModuleManager.ModuleState> sFakeStates = new LinkedHashMap<>();
    private static CWModuleManager                              sManager;
    private static boolean                                      sRunning;
    private static boolean                                      sIndeterminate;

    private static final AbsModuleManager.ModuleListener MODULE_LISTENER = new AbsModuleManager.ModuleListener() {
        @Override
        public void onModuleInitStarted(AbsModuleManager<?> manager, IModule module) {
        }

        @Override
        public void onModuleInitComplete(AbsModuleManager<?> manager, IModule module) {
            notifyListeners();
        }
    };

    private SetupProgress() {
    }

    public static void setModuleManager(CWModuleManager manager) {
        synchronized (SetupProgress.class) {
            if (sManager == manager) {
                return;
            }
            if (sManager != null) {
                sManager.unregisterModuleListener(MODULE_LISTENER);
            }
            sManager = manager;
        }
        manager.registerModuleListener(MODULE_LISTENER, false);
        notifyListeners();
    }

    /**
     * @param indeterminate true if no share can be told, only that the setup runs
     */
    public static void startOperation(boolean indeterminate) {
        synchronized (SetupProgress.class) {
            sRunning = true;
            sIndeterminate = indeterminate;
        }
        notifyListeners();
    }

    public static void stopOperation() {
        synchronized (SetupProgress.class) {
            sRunning = false;
        }
        notifyListeners();
    }

    /**
     * Counts a service that is no module as one more part of the setup.
     */
    public static void setFakeModuleState(String name, AbsModuleManager.ModuleState state) {
        synchronized (SetupProgress.class) {
            sFakeStates.put(name, state);
        }
        notifyListeners();
    }

    public static synchronized boolean isRunning() {
        return sRunning;
    }

    public static synchronized boolean isIndeterminate() {
        return sIndeterminate;
    }

    /**
     * @return the share of started modules and services, 0..1
     */
    public static synchronized float getProgress() {
        int total = 0;
        int started = 0;
        if (sManager != null) {
            for (AbsModuleManager.ModuleState state : sManager.getModuleStates().values()) {
                total++;
                if (state == AbsModuleManager.ModuleState.STARTED) {
                    started++;
                }
            }
        }
        for (AbsModuleManager.ModuleState state : sFakeStates.values()) {
            total++;
            if (state == AbsModuleManager.ModuleState.STARTED) {
                started++;
            }
        }
        return total == 0 ? 0f : (float) started / total;
    }

    public static void addListener(Listener listener) {
        sListeners.add(listener);
        listener.onSetupProgress(getProgress(), isRunning());
    }

    public static void removeListener(Listener listener) {
        sListeners.remove(listener);
    }

    private static void notifyListeners() {
        float progress = getProgress();
        boolean running = isRunning();
        for (Listener listener : sListeners) {
            listener.onSetupProgress(progress, running);
        }
    }
}
