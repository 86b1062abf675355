/*
 * Builds the tile for one calendar format choice. Title and subtitle are set at once from the
 * state's option, while the price is computed in a forked task. That task reads the calendar
 * articles matching every category in the state's package-private mChoicesMade. The info action
 * opens the calendar product info as a dialog, also in a forked task.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tile of a calendar choice: its name, the lowest price of the calendars in it and a link to
 * the product info.
 */
public class ViewTile_CalendarOption extends AbsViewSelStateTile<SelectionStateCalendar> {

    public ViewTile_CalendarOption(ViewContext ctx, SelectionStateCalendar state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(ctx, state, listener);
    }

    @Override
    protected View initContent() {
        // The state given to a tile carries its option, and this method reads the option's text
        // ids.
        SelectionStateCalendar.Option option = getState().getOptionSelectedLast();
        ViewTileArticle content = new ViewTileArticle(getContext());
        content.setImage(R.drawable.global_project_no_image);
        content.setTitle(getContext().getString(option.title));
        // A subtext id of 0 means no text, so the subtitle stays unset. Every current Option
        // passes 0 here.
        if (option.subtext != 0) {
            content.setSubtitle(getContext().getString(option.subtext));
        }
        content.setInfoAction(this::showProductInfo);
        // getArticles and the price lookup both read product data, so both run inside the forked
        // task rather than on the calling thread.
        Forked.fork(() -> content.setPrice(UtilProductInfo.getLowestPrice(getArticles(),
                getViewContext().getArticleProvider(), getContext())));
        return content;
    }

    /**
     * @return the articles in all categories chosen so far
     */
    private List<Integer> getArticles() {
        ArticleProvider provider = getViewContext().getArticleProvider();
        List<Integer> res = new ArrayList<>();
        for (int articleId : provider.getArticles(ArticleCategory.Calendar)) {
            try {
                // An article qualifies only if its categories include all choices made. For
                // LANDSCAPE, mChoicesMade is {Calendar, Landscape}, so a portrait calendar is left
                // out.
                if (provider.getArticleCategories(articleId).containsAll(Arrays.asList(getState().mChoicesMade))) {
                    res.add(articleId);
                }
            } catch (EntityNotFoundException e) {
                // unknown article: not offered
            }
        }
        return res;
    }

    private void showProductInfo() {
        // The dialog is built and shown from a forked task. If it is interrupted, nothing is shown
        // and no error is reported.
        Forked.fork(() -> {
            ViewProductInfoCalendar view = new ViewProductInfoCalendar(getContext());
            view.setState(getState());
            try {
                view.showAsDialog(getViewContext());
            } catch (InterruptedException e) {
                // not shown
            }
        });
    }
}
