/*
 * Builds a scrolling, vertical configuration form entirely in code. It holds a label and a text
 * field for the project name, a line with the product's name, a table whose rows callers add
 * through addRow, and a clickable shipping notice. The constructor assembles every view once, and
 * getContentView returns the root to show. destroy detaches the notice's listener and removes the
 * added rows, but the rest of the form stays built.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.configuration;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;

/**
 * The product configuration shown from the editor: the project name (editable if allowed), the
 * product, rows a product editor adds, and a link to the shipping notes.
 */
public class ViewConfiguration {
    private final UIController mController;
    private final Context mContext;
    private final ScrollView mContentView;
    private final EditText mProjectName;
    private final TextView mProductName;
    private final TableLayout mRows;
    private final TextView mShippingNotice;

    /**
     * Views appear top to bottom in the order they are added: name label, name field, product
     * name, rows table, shipping notice. The scroll view wraps the one vertical layout, since a
     * ScrollView holds a single child.
     */
    public ViewConfiguration(UIController controller, int articleId, CWProject<?> project, boolean nameEditable) {
        mController = controller;
        mContext = controller.getContext();
        int pad = UIProperties.GetPadding();
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        TextView nameLabel = new TextView(mContext);
        nameLabel.setText(R.string.as_title_project);
        content.addView(nameLabel);
        mProjectName = new EditText(mContext);
        mProjectName.setInputType(InputType.TYPE_CLASS_TEXT);
        mProjectName.setText(project.getDisplayName());
        // A disabled field still shows the stored name, and getProjectName then returns that name
        // unchanged apart from trimming.
        mProjectName.setEnabled(nameEditable);
        content.addView(mProjectName);

        mProductName = new TextView(mContext);
        content.addView(mProductName);
        // The product view must already exist here, because updateProductName writes its text into
        // it.
        updateProductName(articleId);

        mRows = new TableLayout(mContext);
        mRows.setStretchAllColumns(true);
        content.addView(mRows);

        mShippingNotice = new TextView(mContext);
        mShippingNotice.setText(R.string.shipping);
        mShippingNotice.setPadding(0, pad, 0, 0);
        content.addView(mShippingNotice);

        mContentView = new ScrollView(mContext);
        mContentView.addView(content);
    }

    public View getContentView() {
        return mContentView;
    }

    public String getProjectName() {
        // Leading and trailing spaces are dropped, so a name made only of spaces comes back as an
        // empty string.
        return mProjectName.getText().toString().trim();
    }

    /**
     * Shows the name of the product with the given article id.
     */
    public void updateProductName(int articleId) {
        String name;
        // Any exception along the lookup chain leaves the product line empty instead of failing
        // the form.
        try {
            name = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getName(articleId);
        } catch (Exception e) {
            name = "";
        }
        mProductName.setText(name);
    }

    /**
     * Adds a row of two cells (e.g. a print size and its price).
     */
    public void addRow(View name, View cell) {
        // The constructor stretches all columns, so the two cells of each row share the table's
        // width.
        TableRow row = new TableRow(mContext);
        row.addView(name);
        row.addView(cell);
        mRows.addView(row);
    }

    public void setOnShippingNoticeListener(View.OnClickListener listener) {
        mShippingNotice.setOnClickListener(listener);
    }

    public void destroy() {
        // Only the listener and the added rows are released; the name, product and notice views
        // stay in place.
        mShippingNotice.setOnClickListener(null);
        mRows.removeAllViews();
    }
}
