package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

import java.util.ArrayList;
import java.util.List;

/**
 * The price table of the price list: a title and one row per entry, its name (html, e.g. with
 * footnote marks) on the left and its price on the right. The setters may be called from any
 * thread; the table changes on the UI thread.
 */
public class ViewPriceListTable extends TableLayout {
    private static final int FROM_HTML_MODE_COMPACT = 63;
    private final UIController mController;
    private final TextView mTitle;

    public ViewPriceListTable(UIController controller) {
        super(controller.getContext());
        mController = controller;
        setStretchAllColumns(false);
        setColumnStretchable(0, true);
        setColumnShrinkable(0, true);
        mTitle = new TextView(getContext());
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        int pad = UIProperties.dipToPix(5);
        mTitle.setPadding(pad, pad, pad, pad);
        addView(mTitle);
    }

    public void setTitleTable(String title) {
        mController.post(() -> mTitle.setText(title));
    }

    /**
     * Replaces the rows: names and prices pair up by position; a name without price gets an empty cell.
     */
    public void setContent(List<String> names, List<String> prices) {
        List<String> n = new ArrayList<>(names);
        List<String> p = new ArrayList<>(prices);
        mController.post(() -> {
            removeViews(1, getChildCount() - 1);
            int pad = UIProperties.dipToPix(5);
            for (int i = 0; i < n.size(); i++) {
                TableRow row = new TableRow(getContext());
                TextView name = new TextView(getContext());
                name.setText(WDYHtml.fromHtml(n.get(i), FROM_HTML_MODE_COMPACT, null, null));
                name.setTextColor(getResources().getColor(R.color.text_color_pricelist_light));
                name.setPadding(pad, pad, pad, pad);
                TextView price = new TextView(getContext());
                price.setText(i < p.size() ? WDYHtml.fromHtml(p.get(i), FROM_HTML_MODE_COMPACT, null, null) : "");
                price.setGravity(Gravity.END);
                price.setPadding(pad, pad, pad, pad);
                row.addView(name);
                row.addView(price);
                addView(row);
            }
        });
    }
}
