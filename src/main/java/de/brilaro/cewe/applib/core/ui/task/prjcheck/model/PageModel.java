package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A page (group) of the project with the findings of the check on it.
 */
public class PageModel {
    private final GroupId mGroupId;
    private final List<Issue> mIssues;
    private final List<IssueModel> mIssueModels;

    public PageModel(GroupId groupId, List<Issue> issues) {
        mGroupId = groupId;
        mIssues = Collections.unmodifiableList(new ArrayList<>(issues));
        boolean empty = false;
        for (Issue issue : issues) {
            empty |= UtilIssue.isIssueEmptyPage(issue);
        }
        List<IssueModel> models = new ArrayList<>();
        for (Issue issue : issues) {
            models.add(new IssueModel(issue, empty));
        }
        mIssueModels = Collections.unmodifiableList(models);
    }

    /**
     * One model per page that has findings, in page order (by logical page number; pages of the
     * same number in the order found). Findings of the whole project (without page) are left out.
     */
    public static List<PageModel> listFromIssues(List<Issue> issues) {
        Map<GroupId, List<Issue>> byPage = new LinkedHashMap<>();
        for (Issue issue : issues) {
            if (issue.getGroupId() == null) {
                continue;
            }
            List<Issue> list = byPage.get(issue.getGroupId());
            if (list == null) {
                list = new ArrayList<>();
                byPage.put(issue.getGroupId(), list);
            }
            list.add(issue);
        }
        List<PageModel> pages = new ArrayList<>();
        for (Map.Entry<GroupId, List<Issue>> e : byPage.entrySet()) {
            pages.add(new PageModel(e.getKey(), e.getValue()));
        }
        Collections.sort(pages, new Comparator<PageModel>() {
            @Override
            public int compare(PageModel a, PageModel b) {
                return Integer.compare(a.mGroupId.getLogicalPageNumber(), b.mGroupId.getLogicalPageNumber());
            }
        });
        return pages;
    }

    public GroupId getGroupId() {
        return mGroupId;
    }

    public List<Issue> getIssues() {
        return mIssues;
    }

    public List<IssueModel> getIssueModels() {
        return mIssueModels;
    }

    /**
     * Whether a finding on the page blocks the order.
     */
    public boolean isCritical() {
        for (Issue issue : mIssues) {
            if (issue.isCritical()) {
                return true;
            }
        }
        return false;
    }
}
