package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateSingleChoice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

/**
 * Navigation state for greeting cards on the start screen: the card page offers the card formats.
 */
public class SelectionStateCards extends AbsSelectionStateSingleChoice<CardFormat> {

    public SelectionStateCards(CardFormat format) {
        super(PageType.GREETING_CARDS, format);
    }

    /**
     * The first state of the product; the card page has no choice before the format, so the name of
     * the product on the first start screen page changes nothing.
     */
    public SelectionStateCards(String productOnStartscreenPage) {
        this((CardFormat) null);
    }

    public CardFormat getFormat() {
        return getChoice();
    }

    @Override
    protected List<CardFormat> getValidChoices(ViewContext ctx) {
        return CardFormat.getValidValues(ctx);
    }

    @Override
    protected ISelectionState withChoice(CardFormat choice) {
        return new SelectionStateCards(choice);
    }

    /**
     * A chosen format goes on to its design categories.
     */
    @Override
    public ISelectionState nextChoice() {
        return getFormat() == null ? null : new SelectionStateCardDesign(getFormat(), null);
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_CardFormat(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.GreetingCard, PriceListCategories.allCategories());
    }
}
