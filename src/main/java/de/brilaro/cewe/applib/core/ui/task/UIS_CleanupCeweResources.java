/*
 * Builds a progress view, marks in a static flag that the cleanup has begun, and runs
 * CEWEResourcesCleaner on a forked task. Each progress fraction the cleaner publishes is forwarded
 * to the view. Other screens read the flag through hasAlreadyRunDuringAppStart;
 * UIS_WorkspaceMigrate uses it to tell whether the startup has already moved past this point.
 */
package de.brilaro.cewe.applib.core.ui.task;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CEWEResourcesCleaner;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.AbsUISAppSetup;
import de.brilaro.cewe.applib.core.ui.task.appsetup.ViewSetupProgress;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.Forked;

import org.slf4j.LoggerFactory;

import std.concurrent.Progress;

/**
 * Shown once per app start while the downloaded resources that no project needs are removed
 * ({@link CEWEResourcesCleaner}); the cleaner goes on to the compaction or ends the step.
 */
public class UIS_CleanupCeweResources extends AbsUISAppSetup<UIController<?>, WDYActivity> {
    /**
     * Static, so it lasts for the whole process rather than for one screen. Volatile, so a value
     * set while the screen is built is seen by threads that read it later. Nothing shown resets
     * it.
     */
    private static volatile boolean sRunDuringAppStart;

    public UIS_CleanupCeweResources(UIController<?> controller, CWWorkspace workspace, CWMResources resources) throws SwitchingException {
        super(controller, false, true);
        // Set before the fork, so it is true from construction on, even if the cleanup later
        // fails.
        sRunDuringAppStart = true;
        ViewSetupProgress view = new ViewSetupProgress(getContext(), R.string.setup_cleanup_resources);
        setContentView(view);
        Forked.fork(() -> {
            try {
                new CEWEResourcesCleaner().cleanupCWResources(controller, workspace, resources, new Progress.AbsProgress<Float>() {
                    @Override
                    protected void onProgressPublished(Float progress) {
                        // Called from the worker task. Passing false shows a determinate share,
                        // the argument UIS_Wait fills from SetupProgress.isIndeterminate().
                        view.setProgress(progress, false);
                    }
                });
            } catch (RuntimeException e) {
                // The failure is only logged. No screen switch happens here.
                LoggerFactory.getLogger(UIS_CleanupCeweResources.class).error("the cleanup of the resources failed", e);
            }
        });
    }

    /**
     * @return true once the cleanup was started in this process
     */
    public static boolean hasAlreadyRunDuringAppStart() {
        return sRunDuringAppStart;
    }
}
