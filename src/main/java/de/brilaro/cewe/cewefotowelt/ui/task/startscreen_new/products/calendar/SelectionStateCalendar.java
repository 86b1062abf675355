package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateSingleChoice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Navigation state for calendars on the start screen: the calendar page offers the formats that
 * the product data has calendars in. The categories chosen so far (the calendar and, once chosen,
 * the format) select the articles. A chosen format starts an empty calendar (cover and twelve months)
 * of its first article in the calendar design style of the product data and opens its editor.
 */
public class SelectionStateCalendar extends AbsSelectionStateSingleChoice<SelectionStateCalendar.Option> {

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

    SelectionStateCalendar(Option option) {
        super(PageType.CALENDAR, option);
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
        return getChoice();
    }

    @Override
    protected List<Option> getValidChoices(ViewContext ctx) {
        List<Option> res = new ArrayList<>();
        for (Option option : Option.values()) {
            if (ctx.getArticleProvider().hasArticleWithCategories(ArticleCategory.Calendar, option.category)) {
                res.add(option);
            }
        }
        return res;
    }

    @Override
    protected ISelectionState withChoice(Option choice) {
        return new SelectionStateCalendar(choice);
    }

    @Override
    public void goToProduct(ViewContext ctx) {
        Option option = getChoice();
        if (option == null) {
            return;
        }
        // articles and styles come from the product data: look them up off the main thread
        Forked.fork(() -> {
            Integer articleId = null;
            for (int id : ProjectSpecifics.getSupportedArticles(ctx.getContext(), ArticleCategory.Calendar)) {
                try {
                    if (ctx.getArticleProvider().getArticleCategories(id).contains(option.category)) {
                        articleId = id;
                        break;
                    }
                } catch (EntityNotFoundException e) {
                    // unknown article: not offered
                }
            }
            String style = getCalendarStyle(ctx.getFactory().getStyleProvider());
            if (articleId == null || style == null) {
                return;
            }
            int article = articleId;
            main.run(() -> UtilProject.goToEditor(CWProjectCalendar.class, ctx.getContext(), "clicking on CALENDAR",
                    (prj, name) -> prj.initEmpty(article, option.category.name(), style, newSettings(), true)));
        });
    }

    /**
     * @return the first calendar design style of the product data, or null if it has none
     */
    static String getCalendarStyle(StyleProvider styles) {
        List<String> ids = styles.getDesignLayout(ArticleCategory.Calendar);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * @return the settings of a new calendar: it starts in January of the next year, in the
     * device's language, without holidays
     */
    static CalendariumSettings newSettings() {
        CalendariumSettings settings = new CalendariumSettings();
        settings.setStartMonth(CalendariumSettings.Month.JANUARY);
        settings.setStartYear(Calendar.getInstance().get(Calendar.YEAR) + 1);
        settings.setLocale(Locale.getDefault());
        settings.setHolidays(false);
        return settings;
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_CalendarOption(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.Calendar, PriceListCategories.allCategories());
    }
}
