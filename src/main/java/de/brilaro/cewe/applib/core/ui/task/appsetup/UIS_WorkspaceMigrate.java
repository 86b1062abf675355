package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.os.Environment;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.UIS_CleanupCeweResources;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.Forked;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.services.Services;

/**
 * Shown while the projects of older app versions are taken over into the workspace; once done,
 * the setup remembers it and the startup goes on ({@link WorkspaceMigrationDone}).
 */
public class UIS_WorkspaceMigrate extends AbsUISAppSetup<UIController<?>, WDYActivity> {

    /**
     * Published once the old projects were taken over, or there were none.
     */
    public static class WorkspaceMigrationDone {
    }

    private final Runnable mImport;

    public UIS_WorkspaceMigrate(UIController<?> controller, CWMSetup setup, CWWorkspace workspace,
                                List<CWWorkspace.LegacyWorkspace> legacyWorkspaces) throws SwitchingException {
        super(controller, false, true);
        ViewSetupProgress view = new ViewSetupProgress(getContext(), R.string.setup_workspace_migrate);
        view.setProgress(0f, true);
        setContentView(view);
        // the import starts once this screen has appeared: its end switches on, which a running switch refuses
        mImport = () -> Forked.fork(() -> {
            File externalStorage = Environment.getExternalStorageDirectory();
            try {
                for (CWWorkspace.LegacyWorkspace legacy : legacyWorkspaces) {
                    if (workspace.doesWorkspaceNeedImport(legacy, externalStorage)) {
                        workspace.importWorkspace(legacy, externalStorage);
                    }
                }
                setup.getConfiguration().setWorkspaceMigrateComplete(true);
                setup.commit();
            } catch (IOException e) {
                LoggerFactory.getLogger(UIS_WorkspaceMigrate.class).error("the projects of the older version could not all be taken over", e);
            } finally {
                if (UIS_CleanupCeweResources.hasAlreadyRunDuringAppStart()) {
                    // taken over from the management console: the startup went on long ago
                    main.run(() -> backToFirstScreen(controller));
                } else {
                    Services.provide(controller, new WorkspaceMigrationDone()).start();
                }
            }
        });
    }

    @Override
    protected void onAppear() {
        mImport.run();
    }

    private static void backToFirstScreen(UIController<?> controller) {
        if (controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isDevelopmentMode()) {
            ProjectSpecifics.switchToUISDevelopment(UIStates.UIDirection.Backward, controller);
        } else {
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, controller);
        }
    }
}
