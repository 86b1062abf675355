package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints;

import android.text.SpannableStringBuilder;

/**
 * Eine Anforderung, deren Erfüllung {@link ConstraintValidator} überprüft.
 */
public interface CheckConstraint {

    enum CheckResult {
        OK, WARNING, PROBLEM, FATAL
    }

    /**
     * Runs the check; the description may depend on it, so it is read afterwards.
     */
    CheckResult check();

    SpannableStringBuilder getDescription();

    String getTitle();
}
