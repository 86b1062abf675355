/*
 * Runs a list of CheckConstraint checks on a background task while a progress dialog the user
 * cannot cancel is shown, then shows the results as a table in a dialog on the main thread.
 * Subclasses supply the constraints, the dialog title and the description text. executeCheck is
 * the entry point: it goes through the overridable preExecute hook, then validate builds and runs
 * the task, and showValidationResultDialog renders the results. The only shared state is the
 * UIController given at construction, from which every Context is taken.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Allgemeiner Überprüfer für Anforderungen.
 * 
 */
public abstract class ConstraintValidator {

    /**
     * Held for the object's lifetime; every view, dialog and check context comes from it.
     */
    private UIController mController;


    public ConstraintValidator(UIController controller){
        mController = controller;
    }

    protected Context getContext(){
        return mController.getContext();
    }

    protected UIController getController() { return mController; }

    /**
     * Each constraint's check() runs in list order on a background executor, so checks may block
     * on network or connect calls. The same task the progress dialog watches is returned so
     * callers can chain on it. An empty list yields an empty result list and a table without rows.
     */
    protected Task<List<CheckConstraintResult>> validate(List<CheckConstraint> constraints){
        final Task<List<CheckConstraintResult>> validation = Task.create(Exec.inBackground(), () -> {
            List<CheckConstraintResult> results = new ArrayList<>();
            for (CheckConstraint constraint : constraints){
                CheckConstraintResult result = new CheckConstraintResult();
                // check() must come before getDescription(): ConstraintRAM only fills its
                // description inside check().
                result.setResult(constraint.check());
                result.setTitle(constraint.getTitle());
                result.setDescription(constraint.getDescription());
                results.add(result);
            }
            return Result.ok(results);
        });
        // The dialog is bound to the task and is NOT_CANCELABLE, so the UI stays blocked until
        // every check has finished.
        Dlg.showTask(getContext(), Optional.some("Service-Test wird durchgeführt"), ViewProgressTaskList.TaskType.NOT_CANCELABLE, validation);
        return validation;
    }

    public void executeCheck(){
        // The whole check runs inside the hook's Runnable; an override of preExecute must run it,
        // now or later, or no check happens.
        preExecute(() -> {
            Task<List<CheckConstraintResult>> res = validate(getListConstraint());
            // The callback runs on the main thread because it creates views; result.get() takes
            // the task's value as successful.
            res.whenDone(Exec.inMain(), result -> {
                showValidationResultDialog(result.get());
                return Result.none();
            });
        });
    }

    /**
     * The default runs the check at once, on the caller's thread.
     */
    protected void preExecute(Runnable runnable){
        //Optional Funktion, wenn vor dem eigentlichen Check noch was durchgeführt werden muss.
        runnable.run();
    }

    /**
     * The OK button only dismisses the dialog; nothing is kept after it closes.
     */
    protected void showValidationResultDialog(List<CheckConstraintResult> results){
        Dlg.buildContent(getContext())
                .setContent(getViewEnvResult(results))
                .setTitle(getDialogTitle())
                .addButtonOk(Dialog::dismiss)
                .create().show();
    }

    /**
     * Builds a scroll view holding a vertical layout: the description text first, then a table
     * with one row per result, each row holding title, status icon and description.
     */
    private View getViewEnvResult(List<CheckConstraintResult> results){
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = UIProperties.GetPadding();
        int margin = UIProperties.GetMargin();
        int th2 = UIProperties.dipToPix(1f);
        layout.setPadding(padding, padding, padding, padding);

        TextView description = new TextView(getContext());
        description.setText(getDialogDescription());
        description.setPadding(0, padding, 0, padding);
        layout.addView(description);

        TableLayout table = new TableLayout(getContext());
        // The table's own background, showing through the 1dp padding set next, draws a thin frame
        // around the rows.
        table.setBackgroundColor(0xff5c5c5c);
        table.setPadding(th2, th2, th2, th2);

        LinearLayout.LayoutParams linlayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(table, linlayParams);

        int counter = 0;

        for (CheckConstraintResult result : results){
            TableRow row = new TableRow(getContext());
            row.setGravity(Gravity.LEFT);
            // Rows alternate by index: rows 0, 1 and 2 get white, light grey and white again.
            if (counter % 2 == 0)
                row.setBackgroundColor(0xffffffff);
            else
                row.setBackgroundColor(0xffebebeb);

            TextView tvTitle = new TextView(getContext());
            tvTitle.setText(result.getTitle());
            tvTitle.setPadding(margin, 0, 0, 0);
            // Text is shrunk to 12 on phones only; tablets keep the default size.
            if (!UIProperties.IsScreenTablet())
                tvTitle.setTextSize(12f);
            row.addView(tvTitle);

            ImageView iVResult = new ImageView(getContext());
            // A result matching none of the four values leaves the ImageView without an image, but
            // the row still has three cells.
            if (result.getResult() == CheckConstraint.CheckResult.OK)
                iVResult.setImageResource(R.drawable.icon_ok);

            else if (result.getResult() == CheckConstraint.CheckResult.PROBLEM)
                iVResult.setImageResource(R.drawable.icon_problem);

            else if (result.getResult() == CheckConstraint.CheckResult.WARNING)
                iVResult.setImageResource(R.drawable.icon_warning);

            else if (result.getResult() == CheckConstraint.CheckResult.FATAL)
                iVResult.setImageResource(R.drawable.icon_fatal);

            iVResult.setPadding(padding, 0, padding, 0);
            row.addView(iVResult);

            TextView tvDesc = new TextView(getContext());
            // SPANNABLE keeps the colour spans that the service constraints put into their
            // descriptions.
            tvDesc.setText(result.getDescription(), TextView.BufferType.SPANNABLE);
            tvDesc.setPadding(0, 0, margin, 0);
            if (!UIProperties.IsScreenTablet())
                tvDesc.setTextSize(12f);
            row.addView(tvDesc);

            table.addView(row);
            counter++;
        }

        scroll.addView(layout);

        return scroll;
    }

    protected abstract TextRes getDialogTitle();

    /**
     * Returns a string resource id, passed to TextView.setText(int).
     */
    protected abstract int getDialogDescription();

    protected abstract List<CheckConstraint> getListConstraint();

}
