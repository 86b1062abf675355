package de.brilaro.cewe.applib.core.ui.task.prjcheck;

import android.app.Dialog;
import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.ViewProjectCheck;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.concurrent.GCD;

import java.util.List;

import std.Procedure;

/**
 * Shows the findings of the project check over the whole screen. The user edits the page shown
 * (onEditPage gets that page's findings), goes on with the order (onNext; possible only without
 * errors) or leaves with back (onAbort).
 */
public class DialogProjectCheck extends Dialog {

    public DialogProjectCheck(Context context, CWProject project, List<Issue> issues, Procedure<List<Issue>> onEditPage,
                              Runnable onNext, Runnable onAbort) {
        this(context, new ViewProjectCheck(context), project, issues, onEditPage, onNext, onAbort);
    }

    /**
     * @param view the check view of the product (e.g. one that draws its pages its own way)
     */
    public DialogProjectCheck(Context context, ViewProjectCheck view, CWProject project, List<Issue> issues,
                              Procedure<List<Issue>> onEditPage, Runnable onNext, Runnable onAbort) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        setContentView(view);
        setCancelable(true);
        view.setOnEditPage(() -> {
            List<Issue> selected = view.getSelectedIssues();
            dismiss();
            if (onEditPage != null) {
                onEditPage.apply(selected);
            }
        });
        view.setOnNext(() -> {
            dismiss();
            if (onNext != null) {
                onNext.run();
            }
        });
        setOnCancelListener(dialog -> {
            if (onAbort != null) {
                onAbort.run();
            }
        });
        GCD.submit("projectcheck", () -> {
            view.setIssues(project, issues);
            return null;
        });
    }
}
