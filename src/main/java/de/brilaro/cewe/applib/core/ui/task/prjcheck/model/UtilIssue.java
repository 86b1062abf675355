package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType;
import de.brilaro.cewe.project.check.issues.base.Issue;

/**
 * Kinds of project check findings.
 */
public final class UtilIssue {
    private UtilIssue() {
    }

    /**
     * @return whether the finding says the project has no content at all
     */
    public static boolean isIssueEmptyProject(Issue issue) {
        return isOfType(issue, ProjectCheckResultType.CRITICAL_EMPTY_PROJECT);
    }

    /**
     * @return whether the finding says its page has no content
     */
    public static boolean isIssueEmptyPage(Issue issue) {
        return isOfType(issue, ProjectCheckResultType.CRITICAL_EMPTY_PAGE)
                || isOfType(issue, ProjectCheckResultType.WARNING_EMPTY_PAGE);
    }

    private static boolean isOfType(Issue issue, ProjectCheckResultType type) {
        return issue instanceof CWPrjCheckResult && ((CWPrjCheckResult) issue).getType() == type;
    }
}
