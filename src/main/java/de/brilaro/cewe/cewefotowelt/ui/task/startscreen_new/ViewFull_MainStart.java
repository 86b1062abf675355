/*
 * Builds the start screen's main page once, in its constructor: a vertical list inside a scroll
 * view, with one text entry per category from the ViewContext, kept in that order. Every entry
 * except the welcome line opens its category's page through the screen when clicked. Each time the
 * view is attached, the action bar is reset to the main-page look. getTitleRes is also the
 * fallback page title of AbsSelectionStateSingleChoice.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;

/**
 * The main page of the start screen: a welcome line and one entry per product category that the
 * start screen offers, in the order of the configuration. Choosing an entry opens that category.
 */
public class ViewFull_MainStart extends AbsViewStart {
    private final LinearLayout mList;

    public ViewFull_MainStart(ViewContext ctx) {
        super(ctx);
        Context context = ctx.getContext();
        setBackgroundColor(context.getResources().getColor(R.color.startscreen_background));

        ScrollView scroll = new ScrollView(context);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        // The WRAP_CONTENT height lets the list grow past the screen so that the ScrollView can
        // scroll it.
        scroll.addView(mList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Entries are built only here, so a change in the offered categories shows only in a new
        // instance. A category without a case in getTitleRes makes this constructor throw.
        for (PageType page : ctx.getAvailableProducts()) {
            mList.addView(createEntry(context, page));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Runs on every attach, so coming back to this page replaces the title and up action set
        // by a choice page with the app name and side menu.
        super.onAttachedToWindow();
        UtilActionbar.setMain(getViewContext(), true);
    }

    private TextView createEntry(Context context, PageType page) {
        TextView entry = new TextView(context);
        entry.setText(getTitleRes(page));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.startscreen_entry_padding);
        entry.setPadding(padding, padding, padding, padding);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        // The welcome line gets its own size and color and no background or click listener, so it
        // is not a tappable entry.
        if (page == PageType.WELCOME) {
            // getDimension already returns pixels, so the size is set in px; the default sp unit
            // would scale it a second time.
            entry.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.startscreen_welcome_text_size));
            entry.setTextColor(context.getResources().getColor(R.color.startscreen_welcome_text));
        } else {
            entry.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.startscreen_entry_text_size));
            entry.setTextColor(context.getResources().getColor(R.color.startscreen_entry_text));
            entry.setBackgroundResource(R.drawable.startscreen_entry_background);
            entry.setOnClickListener(v -> getViewContext().getScreen().goToPage(page, true));
        }
        return entry;
    }

    /**
     * @return the title of the category as the start screen names it
     */
    public static int getTitleRes(PageType page) {
        // A null page throws NullPointerException at the switch itself; any value not listed here
        // reaches the IllegalArgumentException.
        switch (page) {
            case WELCOME:
                return R.string.startscreen_page_welcome;
            case BOOK:
                return R.string.startscreen_page_book;
            case FOTO:
                return R.string.startscreen_page_foto;
            case WALL_ART:
                return R.string.startscreen_page_wall_art;
            case GREETING_CARDS:
                return R.string.startscreen_page_greeting_cards;
            case POSTCARD:
                return R.string.startscreen_page_postcard;
            case CALENDAR:
                return R.string.startscreen_page_calendar;
            case CASES:
                return R.string.startscreen_page_cases;
            case INSTANTPRINT:
                return R.string.startscreen_page_instantprint;
            case GIFT:
                return R.string.startscreen_page_gift;
        }
        throw new IllegalArgumentException(String.valueOf(page));
    }
}
