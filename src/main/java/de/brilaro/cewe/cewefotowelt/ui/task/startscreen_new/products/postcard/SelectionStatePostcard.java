package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateSingleChoice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_Choice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation state for postcards on the start screen: the page offers the postcard articles; a
 * chosen one starts an empty postcard project and opens its editor.
 */
public class SelectionStatePostcard extends AbsSelectionStateSingleChoice<Integer> implements ViewTile_Choice.Content {

    /**
     * The postcard article that the start screen shows the page for even without a card article
     * (as ServiceStartScreenCategories decides).
     */
    static final int ARTICLE_POSTCARD = 7026;

    public SelectionStatePostcard(Integer articleId) {
        super(PageType.POSTCARD, articleId);
    }

    /**
     * The first state of the product; the page has no choice before the article.
     */
    public SelectionStatePostcard(String productOnStartscreenPage) {
        this((Integer) null);
    }

    /**
     * @return the articles that the page is shown for: article 7026 and those of category Card
     */
    @Override
    protected List<Integer> getValidChoices(ViewContext ctx) {
        List<Integer> articles = new ArrayList<>(ProjectSpecifics.getSupportedArticles(ctx.getContext(), ArticleCategory.Card));
        if (!articles.contains(ARTICLE_POSTCARD) && ctx.getArticleProvider().hasArticle(ARTICLE_POSTCARD)) {
            articles.add(0, ARTICLE_POSTCARD);
        }
        return articles;
    }

    @Override
    protected ISelectionState withChoice(Integer choice) {
        return new SelectionStatePostcard(choice);
    }

    @Override
    public ISelectionState prevChoice() {
        return getChoice() == null ? null : new SelectionStatePostcard((Integer) null);
    }

    @Override
    public void goToProduct(ViewContext ctx) {
        Integer articleId = getChoice();
        if (articleId != null) {
            UtilProject.goToEditor(CWProjectPostcard.class, ctx.getContext(), "clicking on POSTCARD",
                    (prj, name) -> prj.initEmpty(articleId, name, null, null));
        }
    }

    @Override
    public void fillTile(ViewContext ctx, ViewTileArticle tile) {
        tile.setTitle(ProjectSpecifics.getArticleTitle(ctx.getContext(), getChoice()));
        tile.setPrice(UtilProductInfo.getPrice(getChoice(), true, ctx.getContext(), ctx.getArticleProvider(), true));
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_Choice<>(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.Postcards, PriceListCategories.allCategories());
    }
}
