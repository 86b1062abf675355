/*
 * Holds the outcome, title and description of one constraint check in plain mutable fields, so the
 * result dialog can show them after the check has run. Each field stays null until its setter is
 * called.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints;

import android.text.SpannableStringBuilder;

/**
 * The outcome of one {@link CheckConstraint}, as the result dialog shows it.
 */
public class CheckConstraintResult {

    /**
     * Holds one of the four levels, from OK to FATAL.
     */
    private CheckConstraint.CheckResult mResult;
    private String mTitle;
    private SpannableStringBuilder mDescription;

    public CheckConstraint.CheckResult getResult() {
        return mResult;
    }

    public void setResult(CheckConstraint.CheckResult result) {
        mResult = result;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public SpannableStringBuilder getDescription() {
        return mDescription;
    }

    public void setDescription(SpannableStringBuilder description) {
        mDescription = description;
    }
}
