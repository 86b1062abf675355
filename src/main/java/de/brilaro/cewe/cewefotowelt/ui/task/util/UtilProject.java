package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import std.Result;
import std.datasource.DSErr;

/**
 * Creating new projects from the start screen.
 */
public final class UtilProject {
    private UtilProject() {
    }

    /**
     * Sets up a new project right after it was created.
     */
    public interface ProjectInitializer<P extends CWProject<?>> {
        void init(P project, String name) throws Exception;
    }

    /**
     * The name of a new project: "created at" today's date.
     */
    public static String getProjectName(Context context) {
        return de.brilaro.cewe.applib.core.utils.UtilProject.getProjectName(context);
    }

    /**
     * Creates a project of the type behind a waiting dialog, sets it up with init, saves it and
     * opens its editor. A failure is shown and nothing opens.
     */
    public static <P extends CWProject<?>> void goToEditor(Class<P> type, Context context, String subTitle, ProjectInitializer<P> init) {
        final UIController controller = UIController.getInstance(context);
        WaitingDialog.forRunnable(context, false, null, () -> {
            try {
                String name = getProjectName(context);
                P project = controller.getWorkspace().create(type, name, DTProjectStatus.ProjectStatus.Normal).get();
                init.init(project, name);
                Result<?, DSErr> saved = project.save(CWProject.SafeKind.Auto);
                if (saved.hasErr()) {
                    throw saved.getErr().asException();
                }
                main.run(() -> {
                    try {
                        AbsActivityCewe.setWorkingProject(context, project);
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controller, subTitle, project, false);
                    } catch (RuntimeException e) {
                        // e.g. a kind of project without an editor
                        Log.e(UtilProject.class, "cannot open a " + type.getSimpleName(), e);
                        DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
                    }
                });
            } catch (Throwable e) {
                Interrupt.rethrow(e);
                Log.e(UtilProject.class, "cannot create a " + type.getSimpleName(), e);
                main.run(() -> DefaultFutureManager.showExceptionDialog(controller, e, null, null, null));
            }
        });
    }

}
