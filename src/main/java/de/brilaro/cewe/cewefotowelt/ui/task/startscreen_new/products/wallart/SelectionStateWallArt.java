/*
 * Keeps one WallDecoSelection as the choice, and its shape gives the level. A null choice is the
 * page of materials. A selection with only a material is a material tile, and as a page it lists
 * that material's articles. A selection with an article id is an article, the last level.
 * nextChoice and prevChoice move between these levels by building new states from copies.
 * goToProduct opens an editor only at the article level.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateSingleChoice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_Choice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewFull_PhotoChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation state for wall art on the start screen: the page offers the materials that the
 * product data has, a material offers its articles (sizes and papers), and a chosen article opens
 * the editor of its project (poster, photo screen or wall decoration).
 */
public class SelectionStateWallArt extends AbsSelectionStateSingleChoice<WallDecoSelection> implements ViewTile_Choice.Content {

    /**
     * The materials of wall art, in the order shown.
     */
    static final ArticleCategory[] MATERIALS = {ArticleCategory.Poster, ArticleCategory.Photoscreen,
            ArticleCategory.MaterialAcrylGlass, ArticleCategory.MaterialAluDibond, ArticleCategory.MaterialHardFoam,
            ArticleCategory.MaterialSelfAdhesive};

    /**
     * The selection is handed to the base class as the choice and is read back through getChoice.
     */
    public SelectionStateWallArt(WallDecoSelection selection) {
        super(PageType.WALL_ART, selection);
    }

    /**
     * The first state of the product; the wall art page has no choice before the material.
     */
    public SelectionStateWallArt(String productOnStartscreenPage) {
        // The string argument is not used; the state always starts at the material level.
        this((WallDecoSelection) null);
    }

    /**
     * Null on the materials page.
     */
    public WallDecoSelection getSelection() {
        return getChoice();
    }

    /**
     * @return the materials on the page, the articles of the chosen material on its page
     */
    @Override
    protected List<WallDecoSelection> getValidChoices(ViewContext ctx) {
        ArticleProvider provider = ctx.getArticleProvider();
        List<WallDecoSelection> res = new ArrayList<>();
        // At the top level the choices are the materials, in MATERIALS order.
        if (getChoice() == null) {
            for (ArticleCategory material : MATERIALS) {
                // Materials the provider has no category for are left out. For example, a provider
                // without Photoscreen yields five tiles.
                if (provider.hasCategory(material)) {
                    res.add(new WallDecoSelection(material));
                }
            }
            return res;
        }
        try {
            // An EntityNotFoundException from this call leaves the list empty, so the material
            // page shows no articles.
            for (int articleId : ViewFull_PhotoChooseSize.getMatchingArticles(provider, getChoice())) {
                // Each article gets its own copy, so setting its id leaves getChoice() and the
                // other article choices unchanged.
                WallDecoSelection article = getChoice().clone();
                article.setArticleId(articleId);
                res.add(article);
            }
        } catch (EntityNotFoundException e) {
            Log.e(SelectionStateWallArt.class, "no articles of " + getChoice().getMaterial(), e);
        }
        return res;
    }

    @Override
    protected ISelectionState withChoice(WallDecoSelection choice) {
        return new SelectionStateWallArt(choice);
    }

    /**
     * A chosen material goes on to its articles; a chosen article is the last choice.
     */
    @Override
    public ISelectionState nextChoice() {
        WallDecoSelection selection = getChoice();
        // A null choice has no next state, and neither does an article choice, so AbsViewSelState
        // calls goToProduct instead. A material-only choice leads to a state with a copy of the
        // same selection, whose page lists that material's articles.
        return selection == null || selection.getArticleId() != null ? null : new SelectionStateWallArt(selection.clone());
    }

    @Override
    public ISelectionState prevChoice() {
        WallDecoSelection selection = getChoice();
        // The materials page has no previous state, so AbsViewSelState reports the back button as
        // unhandled.
        if (selection == null) {
            return null;
        }
        if (selection.getArticleId() == null) {
            return new SelectionStateWallArt((WallDecoSelection) null);
        }
        // Going back from an article keeps only the material. Aspect, paper, size and article id
        // are dropped, so the result equals the material-level choice.
        return new SelectionStateWallArt(new WallDecoSelection(selection.getMaterial()));
    }

    @Override
    public void goToProduct(ViewContext ctx) {
        WallDecoSelection selection = getChoice();
        // Nothing happens on the materials page or for a material-only choice.
        if (selection == null || selection.getArticleId() == null) {
            return;
        }
        // Unboxed into a local so that the lambdas below capture a plain int.
        int articleId = selection.getArticleId();
        String subTitle = "clicking on WALL_ART";
        // Poster and Photoscreen each have their own project class. Every other material, which is
        // the four remaining entries of MATERIALS, opens a wall decoration project.
        if (selection.getMaterial() == ArticleCategory.Poster) {
            UtilProject.goToEditor(CWProjectPoster.class, ctx.getContext(), subTitle,
                    (prj, name) -> prj.initEmpty(articleId, name, UtilWDYPPM.Orientation.DEFAULT));
        } else if (selection.getMaterial() == ArticleCategory.Photoscreen) {
            UtilProject.goToEditor(CWProjectPhotoscreen.class, ctx.getContext(), subTitle,
                    (prj, name) -> prj.initEmpty(articleId, name, UtilWDYPPM.Orientation.DEFAULT));
        } else {
            UtilProject.goToEditor(CWProjectWallDeco.class, ctx.getContext(), subTitle,
                    (prj, name) -> prj.initEmpty(articleId, name, UtilWDYPPM.Orientation.DEFAULT));
        }
    }

    @Override
    public String getPageTitle(ViewContext ctx) {
        // Once a material is chosen, its page is titled with the material name from getTitleRes.
        return getChoice() == null ? super.getPageTitle(ctx) : ctx.getContext().getString(getTitleRes(getChoice().getMaterial()));
    }

    /**
     * A material tile shows its name and lowest price, an article tile its name and price.
     */
    @Override
    public void fillTile(ViewContext ctx, ViewTileArticle tile) {
        WallDecoSelection selection = getChoice();
        ArticleProvider provider = ctx.getArticleProvider();
        // A material tile's price is the lowest over the articles that ProjectSpecifics supports
        // for that material.
        if (selection.getArticleId() == null) {
            tile.setTitle(ctx.getContext().getString(getTitleRes(selection.getMaterial())));
            tile.setPrice(UtilProductInfo.getLowestPrice(ProjectSpecifics.getSupportedArticles(ctx.getContext(), selection.getMaterial()),
                    provider, ctx.getContext()));
        } else {
            // An article tile is titled with its readable print size, not the material name.
            tile.setTitle(UtilProductInfo.getReadablePrintSize(selection.getArticleId(), provider));
            tile.setPrice(UtilProductInfo.getPrice(selection.getArticleId(), true, ctx.getContext(), provider, true));
        }
    }

    /**
     * The material must not be null, since a switch on a null enum throws NullPointerException.
     * Any category not listed, including MaterialSelfAdhesive, gets the self-adhesive name.
     */
    static int getTitleRes(ArticleCategory material) {
        switch (material) {
            case Poster:
                return R.string.pl_product_premium_poster;
            case Photoscreen:
                return R.string.pl_product_photoscreens;
            case MaterialAcrylGlass:
                return R.string.pl_product_acryl_glass_print;
            case MaterialAluDibond:
                return R.string.pl_product_alu_dibond_print;
            case MaterialHardFoam:
                return R.string.pl_product_hard_foam_print;
            default:
                return R.string.pl_product_self_adhesive_print;
        }
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_Choice<>(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        // The materials page has no material of its own, so its disclaimer uses the Poster
        // category.
        ArticleCategory category = getChoice() == null ? ArticleCategory.Poster : getChoice().getMaterial();
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, category, PriceListCategories.allCategories());
    }
}
