package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import de.brilaro.cewe.project.check.issues.base.Issue;

/**
 * One finding as the check screen lists it: the issue and whether its page is empty.
 */
public class IssueModel {
    private final Issue mIssue;
    private final boolean mOnEmptyPage;

    public IssueModel(Issue issue, boolean onEmptyPage) {
        mIssue = issue;
        mOnEmptyPage = onEmptyPage;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public boolean isCritical() {
        return mIssue.isCritical();
    }

    /**
     * Whether the page of the issue has no content (then its warnings are not counted as such).
     */
    public boolean isOnEmptyPage() {
        return mOnEmptyPage;
    }
}
