package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateSingleChoice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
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

    /**
     * Opens the book assistant (photos, design style, then pages) for the chosen format, with the format's
     * first article that the app supports. No photos are chosen on the start screen.
     */
    @Override
    public void goToProduct(ViewContext ctx) {
        BookFormat format = getFormat();
        if (format == null) {
            return;
        }
        // the supported articles come from the product data: look them up off the main thread
        Forked.fork(() -> {
            List<Integer> articles = ProjectSpecifics.getSupportedArticles(ctx.getContext(), format.getArticleCategory());
            if (articles.isEmpty()) {
                return;
            }
            InfoAssistent info = new InfoAssistent(format.getArticleCategory(), ArticleCategory.Photobook);
            info.setIdArticle(articles.get(0));
            info.setSelectedPhotos(new ArrayList<>());
            info.setTitle(UtilProject.getProjectName(ctx.getContext()));
            main.run(() -> ProjectSpecifics.switchToPhotobookStyleChooser(UIController.getInstance(ctx.getContext()), info));
        });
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
