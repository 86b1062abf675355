package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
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
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation state for photo books on the start screen: the book page offers the book formats.
 * The state without a format is the page; its choices carry one format each.
 */
public class SelectionStateCards implements ISelectionState {

    private final CardFormat mFormat;

    public SelectionStateCards(CardFormat format) {
        mFormat = format;
    }

    /**
     * The first state of the product; the book page has no choice before the format, so the name of
     * the product on the first start screen page changes nothing.
     */
    public SelectionStateCards(String productOnStartscreenPage) {
        this((CardFormat) null);
    }

    public CardFormat getFormat() {
        return mFormat;
    }

    @Override
    public Product getProduct() {
        return Product.fromPageType(PageType.GREETING_CARDS);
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
        for (CardFormat format : CardFormat.getValidValues(ctx)) {
            res.add(new SelectionStateCards(format));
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
        return product != null ? product.getTitle(ctx) : CardFormat.getByConfig(CardFormat.Config.PHOTOBOOK, ctx).getTitle();
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_CardFormat(ctx, this, listenerSwitchToNextState);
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
        ArticleCategory category = mFormat != null ? mFormat.getArticleCategory() : ArticleCategory.GreetingCard;
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, category, PriceListCategories.allCategories());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(mFormat, ((SelectionStateCards) o).mFormat);
    }

    @Override
    public int hashCode() {
        return mFormat == null ? 0 : mFormat.hashCode();
    }
}
