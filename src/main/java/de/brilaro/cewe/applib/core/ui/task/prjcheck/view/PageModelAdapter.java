/*
 * Backs a list of the check's pages. Each row is a vertical LinearLayout holding a title and a
 * summary built from the page's IssueModels. Rows are made by createRow and reused through
 * convertView, so getView relies on the title being child 0 and the summary child 1.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.IssueModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

/**
 * The pages with findings: per row the page's name and how many errors and warnings it has
 * (warnings of an empty page are not counted).
 */
public class PageModelAdapter extends BaseAdapter {
    protected final Context mContext;
    protected final CWProject mProject;
    protected final List<PageModel> mPages;

    public PageModelAdapter(Context context, CWProject project, List<PageModel> pages) {
        mContext = context;
        mProject = project;
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public PageModel getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id stays tied to a page only while the page list
        // does not change.
        return position;
    }

    /**
     * The page's name: the cover, else its page number (counted from 1).
     */
    protected String getPageTitle(PageModel page) {
        GroupId id = page.getGroupId();
        // The cover is recognised by identity against the GroupId.Cover constant, not by its page
        // number.
        if (id == GroupId.Cover) {
            return mContext.getString(R.string.prjcheck_cover);
        }
        // The logical page number counts from 0; for example, logical page 4 is shown as page 5.
        return mContext.getString(R.string.prjcheck_page, id.getLogicalPageNumber() + 1);
    }

    protected String getPageDescription(PageModel page) {
        int errors = 0;
        int warnings = 0;
        for (IssueModel issue : page.getIssueModels()) {
            // Errors are counted even on an empty page. Only non-critical findings on an empty
            // page are skipped, because that page's emptiness is already the finding.
            if (issue.isCritical()) {
                errors++;
            } else if (!issue.isOnEmptyPage()) {
                warnings++;
            }
        }
        Resources res = mContext.getResources();
        StringBuilder text = new StringBuilder();
        if (errors > 0) {
            // getQuantityString picks the plural form by the count and also fills the count into
            // the text.
            text.append(res.getQuantityString(R.plurals.project_issues_description_errors, errors, errors));
        }
        // Example: 2 errors and 1 warning give the errors text, then ", ", then the warnings text.
        // With nothing counted, the result is an empty string.
        if (warnings > 0) {
            text.append(text.length() > 0 ? ", " : "")
                    .append(res.getQuantityString(R.plurals.project_issues_description_warnings, warnings, warnings));
        }
        return text.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is assumed to come from createRow, since both of its children are cast to
        // TextView.
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : createRow();
        PageModel page = getItem(position);
        ((TextView) row.getChildAt(0)).setText(getPageTitle(page));
        ((TextView) row.getChildAt(1)).setText(getPageDescription(page));
        return row;
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = UIProperties.dipToPix(10);
        row.setPadding(pad, pad, pad, pad);
        row.addView(new TextView(mContext));
        row.addView(new TextView(mContext));
        return row;
    }
}
