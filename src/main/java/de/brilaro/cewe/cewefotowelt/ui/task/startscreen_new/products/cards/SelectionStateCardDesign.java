package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateSingleChoice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.log.Log;

import java.util.Collections;
import java.util.List;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;

/**
 * Navigation state for greeting cards after the format: the page offers the design categories of
 * the format's article; a chosen category opens the design chooser ({@link UtilCard#goToDesignChooser}).
 */
public class SelectionStateCardDesign extends AbsSelectionStateSingleChoice<DesignCategory> {

    private final CardFormat mFormat;

    SelectionStateCardDesign(CardFormat format, DesignCategory category) {
        super(PageType.GREETING_CARDS, category);
        mFormat = format;
    }

    public CardFormat getFormat() {
        return mFormat;
    }

    public DesignCategory getCategory() {
        return getChoice();
    }

    /**
     * @return the categories that the online assets list for the article, none if they can't be had
     */
    @NotInMain
    @Override
    protected List<DesignCategory> getValidChoices(ViewContext ctx) {
        try {
            Result<List<DesignCategory>, DSErr> categories =
                    UtilDesignCategories.getDesignCategories(UIController.getInstance(ctx.getContext()), mFormat.getArticleId());
            if (categories.isOk()) {
                return categories.get();
            }
            Log.e(SelectionStateCardDesign.class, "no design categories for " + mFormat.getArticleId() + ": " + categories.getErr());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Collections.emptyList();
    }

    @Override
    protected ISelectionState withChoice(DesignCategory choice) {
        return new SelectionStateCardDesign(mFormat, choice);
    }

    @Override
    public ISelectionState prevChoice() {
        return new SelectionStateCards(mFormat);
    }

    @Override
    public void goToProduct(ViewContext ctx) {
        if (getCategory() != null) {
            UtilCard.goToDesignChooser(ctx.getContext(), getCategory(), mFormat.getArticleId());
        }
    }

    @Override
    public String getPageTitle(ViewContext ctx) {
        return mFormat.getTitle();
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_DesignCategory(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.GreetingCard, PriceListCategories.allCategories());
    }
}
