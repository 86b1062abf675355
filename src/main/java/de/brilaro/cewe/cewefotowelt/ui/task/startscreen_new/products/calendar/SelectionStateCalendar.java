package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Navigation state for calendars on the start screen: the calendar page offers the formats that
 * the product data has calendars in. The categories chosen so far (the calendar and, once chosen,
 * the format) select the articles.
 */
public class SelectionStateCalendar implements ISelectionState {

    /**
     * The choices that the calendar page offers: the calendar formats. A text id of 0 means no
     * text.
     */
    public enum Option {
        PORTRAIT(ArticleCategory.Portrait, R.string.products_calendar_portrait, 0, 0, true),
        LANDSCAPE(ArticleCategory.Landscape, R.string.products_calendar_landscape, 0, 0, true),
        SQUARE(ArticleCategory.Quadratic, R.string.products_calendar_square, 0, 0, true);

        public final ArticleCategory category;
        public final int             title;
        public final int             subtext;
        public final int             infoText;
        /** whether the product info lists the articles of the choice */
        public final boolean         useSubProductInfo;

        Option(ArticleCategory category, int title, int subtext, int infoText, boolean useSubProductInfo) {
            this.category = category;
            this.title = title;
            this.subtext = subtext;
            this.infoText = infoText;
            this.useSubProductInfo = useSubProductInfo;
        }
    }

    final ArticleCategory[] mChoicesMade;
    private final Option    mOption;

    SelectionStateCalendar(Option option) {
        mOption = option;
        mChoicesMade = option == null
                ? new ArticleCategory[] { ArticleCategory.Calendar }
                : new ArticleCategory[] { ArticleCategory.Calendar, option.category };
    }

    /**
     * The first state of the product: nothing chosen yet.
     */
    public SelectionStateCalendar(String productOnStartscreenPage) {
        this((Option) null);
    }

    /**
     * @return the option chosen last, or null on the calendar page
     */
    public Option getOptionSelectedLast() {
        return mOption;
    }

    @Override
    public Product getProduct() {
        return Product.fromPageType(PageType.CALENDAR);
    }

    /**
     * The format is the last choice.
     */
    @Override
    public ISelectionState nextChoice() {
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return null;
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext ctx) {
        List<ISelectionState> res = new ArrayList<>();
        for (Option option : Option.values()) {
            if (ctx.getArticleProvider().hasArticleWithCategories(ArticleCategory.Calendar, option.category)) {
                res.add(new SelectionStateCalendar(option));
            }
        }
        return res;
    }

    @Override
    public String getActionBarTitle(ViewContext ctx) {
        return getPageTitle(ctx);
    }

    @Override
    public String getPageTitle(ViewContext ctx) {
        Product product = getProduct();
        return product != null ? product.getTitle(ctx) : ctx.getContext().getString(R.string.startscreen_page_calendar);
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_CalendarOption(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public AbsViewSelState createChoiceView(ViewContext ctx) {
        return new ViewSelStateChoicePage(ctx, this);
    }

    @Override
    public AbsViewStart createFullView(ViewContext ctx) {
        return new ViewFull_Products(ctx, this);
    }

    @Override
    public View createFooter(ViewContext ctx) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext ctx, IParentScrollController parent) {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.Calendar, PriceListCategories.allCategories());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Arrays.equals(mChoicesMade, ((SelectionStateCalendar) o).mChoicesMade);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mChoicesMade);
    }
}
