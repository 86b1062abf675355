/*
 * Builds CWPrjCheckResult issues with a type and a page and passes them to
 * PageModel.listFromIssues. The tests check grouping per page, sorting by page, the critical flag,
 * that project-wide issues form no page, and which issues are marked as lying on an empty page.
 * UtilIssue.isIssueEmptyProject is checked on a project-wide issue and on a page issue.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWPrjCheckResult.ProjectCheckResultType;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PageModelTest {

    private static Issue issue(ProjectCheckResultType type, GroupId page) {
        // The 1 and null arguments are the same for every issue here, so only type and page vary.
        return new CWPrjCheckResult(type, 1, null, page);
    }

    /**
     * Findings are grouped per page in page order; findings of the whole project are not a page.
     */
    @Test
    public void issuesAreGroupedPerPageInPageOrder() {
        Issue lowRes2 = issue(ProjectCheckResultType.WARNING_LOW_RESOLUTION, GroupId.getPage(2));
        Issue missing0 = issue(ProjectCheckResultType.CRITICAL_FILE_NOT_FOUND, GroupId.Page0);
        Issue placeholder2 = issue(ProjectCheckResultType.WARNING_EMPTY_PLACEHOLDER, GroupId.getPage(2));
        // Built with no page, as a finding on the whole project.
        Issue emptyProject = new CWPrjCheckResult(ProjectCheckResultType.CRITICAL_EMPTY_PROJECT);

        // The input order is page 2, page 0, page 2, project, so Page0 coming first shows the
        // pages are sorted, not kept in input order.
        List<PageModel> pages = PageModel.listFromIssues(Arrays.asList(lowRes2, missing0, placeholder2, emptyProject));

        // Only pages 0 and 2 are listed; the empty-project issue forms no page.
        assertEquals(2, pages.size());
        assertEquals(GroupId.Page0, pages.get(0).getGroupId());
        // Page 0 is critical because its only issue is CRITICAL_FILE_NOT_FOUND.
        assertTrue(pages.get(0).isCritical());
        // Inside a page, the issues keep their input order.
        assertEquals(Arrays.asList(lowRes2, placeholder2), pages.get(1).getIssues());
        assertFalse(pages.get(1).isCritical());
        assertTrue(UtilIssue.isIssueEmptyProject(emptyProject));
        assertFalse(UtilIssue.isIssueEmptyProject(missing0));
    }

    /**
     * All findings of an empty page are marked as such (they don't count as warnings), those of
     * other pages are not.
     */
    @Test
    public void findingsOfAnEmptyPageAreMarked() {
        // Page 1 holds a WARNING_EMPTY_PAGE finding listed after its placeholder finding, and page
        // 3 holds only a placeholder finding.
        List<PageModel> pages = PageModel.listFromIssues(Arrays.asList(
                issue(ProjectCheckResultType.WARNING_EMPTY_PLACEHOLDER, GroupId.Page1),
                issue(ProjectCheckResultType.WARNING_EMPTY_PAGE, GroupId.Page1),
                issue(ProjectCheckResultType.WARNING_EMPTY_PLACEHOLDER, GroupId.getPage(3))));

        for (IssueModel model : pages.get(0).getIssueModels()) {
            // The placeholder finding on page 1 is marked too, even though it comes before the
            // empty-page finding.
            assertTrue(model.isOnEmptyPage());
        }
        assertFalse(pages.get(1).getIssueModels().get(0).isOnEmptyPage());
    }
}
