package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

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
 * Navigation state for photo books on the start screen: the book page offers the book formats.
 */
public class SelectionStatePhotobook extends AbsSelectionStateSingleChoice<BookFormat> {

    public SelectionStatePhotobook(BookFormat format) {
        super(PageType.BOOK, format);
    }

    /**
     * The first state of the product; the book page has no choice before the format, so the name of
     * the product on the first start screen page changes nothing.
     */
    public SelectionStatePhotobook(String productOnStartscreenPage) {
        this((BookFormat) null);
    }

    public BookFormat getFormat() {
        return getChoice();
    }

    @Override
    protected List<BookFormat> getValidChoices(ViewContext ctx) {
        return BookFormat.getValidValues(ctx);
    }

    @Override
    protected ISelectionState withChoice(BookFormat choice) {
        return new SelectionStatePhotobook(choice);
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_BookFormat(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        ArticleCategory category = getFormat() != null ? getFormat().getArticleCategory() : ArticleCategory.Photobook;
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, category, PriceListCategories.allCategories());
    }
}
