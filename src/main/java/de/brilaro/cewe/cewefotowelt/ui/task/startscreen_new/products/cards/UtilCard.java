/*
 * Helpers for greeting-card products: price strings for a blank card and for the cheapest design
 * add-on of a design category, navigation to the design chooser, the project factory behind that
 * chooser, and background loading of design categories. goToDesignChooser gives the chooser the
 * provider from cardCreator, so each design picked there becomes a new card project through
 * createProjectWithDesign. The article provider and DLC manager come from the resources module of
 * the UIController instance for the given context.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_DesignChooser;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.ViewDesignChooser;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.IDObject;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import std.Result;
import std.datasource.DSErr;

public class UtilCard
{
    /**
     * A card counts as folded when its article categories lack Unfold. An unknown article reports
     * false.
     */
    private static boolean isFoldedCard(ViewContext context, int articleId)
    {
        try {
            return !context.getArticleProvider()
                .getArticleCategories(articleId).contains(ArticleCategory.Unfold);
        } catch (EntityNotFoundException e) {
            return false; // dont know if the art is folded
        }
    }

    public static String getBlankCardPrice(ViewContext context, int articleId)
    {
        // The price text comes from UtilProductInfo for the article alone, without any add-on.
        return UtilProductInfo
            .getPrice(articleId, true, context.getContext(), context.getArticleProvider(), true);
    }

    /**
     * Example with price classes 2 and 5: each class picks its first DesignContent add-on whose
     * product class is "2" or "5" and that links this article. Each is priced at quantity 1 with
     * the mail-order or first available delivery type. If they cost 3.99 and 2.49, the 2.49 add-on
     * wins. The comparison is strict, so a tie keeps the earlier class. If no class yields an
     * add-on, the result is an empty string.
     */
    public static String getDesignCategoryAddonPrice(ViewContext context, DesignCategory category,
        int articleId)
    {
        Money cheapestPrice = null;
        Integer cheapestAddon = null;

        ArticleProvider articleProvider = context.getArticleProvider();

        for (Integer priceClass : category.getPriceClasses()) {
            try {
                Integer addonId = null;
                for (AddOn addOn : articleProvider
                    .getAddOnsByArticle(articleId, AddonCategory.DesignContent)) {
                    // The product class is compared as text, so price class 5 matches "5" but not
                    // "05".
                    if (("" + priceClass).equals(addOn.getProductClass())) {
                        // the addon has to be linked to this article
                        for (IDObject articleIDObject : addOn.getLinkedArticles().getLinkedArticles()) {
                            if (articleIDObject.getId() == articleId) {
                                addonId = addOn.getId();
                                break;
                            }
                        }
                    }
                    // Stops at the first matching add-on for this price class and ignores any
                    // later ones.
                    if (addonId != null) {
                        break;
                    }
                }
                if (addonId != null) {
                    Money money = articleProvider.getAddonPrice(articleId, 1, addonId, 1,
                        UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(articleProvider, articleId));
                    if (cheapestPrice == null || money.getValue() < cheapestPrice.getValue()) {
                        cheapestPrice = money;
                        cheapestAddon = addonId;
                    }
                }
            } catch (EntityNotFoundException e) {
                // An unknown article or add-on skips only this price class; the loop goes on with
                // the next one.
                e.printStackTrace();
            }
        }
        if (cheapestAddon != null) {
            // The returned text is formatted by UtilProductInfo from the winning add-on id, not
            // taken from cheapestPrice.
            return UtilProductInfo
                .getPrice(articleId, cheapestAddon, true, false, context.getContext(),
                    articleProvider, Asterisks.LEVEL_ONE, true);
        } else {
            return "";
        }
    }

    public static void goToDesignChooser(Context context,
        DesignCategory category, int articleId)
    {
        // The provider and DLC manager are resolved now, on the calling thread. The chooser screen
        // is built only when the controller runs the forward supplier.
        UIController instance =
            UIController.getInstance(context);
        CWResources factory = instance.getCEWE().getModule(
            CWMResources.class).getFactory();
        ArticleProvider articleProvider = factory.getArticleProvider();
        DLCManager dlcManager = factory.getDlcManager();
        instance.setGoingForward(() ->
            new UIS_DesignChooser<>(instance, "coming from ScreenGreetingCards to UIS_DesignChooser",
                category, articleId,
                articleProvider, dlcManager, false,
                cardCreator(context, articleId)));
    }

    /**
     * The design chooser's projects: a new card of the article with the chosen design.
     */
    public static ViewDesignChooser.IProjectDataProvider cardCreator(Context context, int articleId)
    {
        UIController instance =
            UIController.getInstance(context);
        // The DLC manager is captured once, when the provider is created, and reused for every
        // design.
        DLCManager dlcManager = instance.getCEWE().getModule(
            CWMResources.class).getFactory().getDlcManager();
        return
                new ViewDesignChooser.IProjectDataProvider()
                {
                    @Override
                    public Result<? extends CWProject, DSErr> createProjectWithDesign(
                        DesignsProvider.DesignDefinition design)
                    {
                        Result<CWProjectCard, DSErr> result;
                        // A new card project is created in the workspace for each chosen design.
                        // If creation fails, its error is returned unchanged.
                        result = instance.getCEWE().getModule(CWMWorkspace.class)
                            .getWorkspace()
                            .create(CWProjectCard.class, "testKarte", DTProjectStatus.ProjectStatus.Normal);

                        if (result.isOk()) {
                            CWProjectCard cwProjectCard = result.get();
                            try {
                                CWResourcesFactory factory = instance.getCEWE().getModule(
                                    CWMResources.class).getFactory();
                                Design design1 = new Design(factory, design);
                                // Each font the design requires is ensured and awaited one by one
                                // before the card is built. This blocks the calling thread until
                                // all of them complete.
                                for (String requiredFont : design1.getRequiredFonts()) {
                                    dlcManager.ensureFont(requiredFont).await();
                                }
                                cwProjectCard.createWithDesign(factory, articleId, UtilProject.getProjectName(context), design1);
                                // The create-project analytics event fires only after
                                // createWithDesign has returned without an exception.
                                instance.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                                    .eventCreateProject(factory, result.get());
                                return Result.ok(cwProjectCard);

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception from building the design, awaiting fonts, creating
                                // the card or sending analytics becomes an error result that wraps
                                // it.
                                return Result.err(DSErr.auto(e));
                            }
                        } else {
                            return Result.err(result.getErr());
                        }
                    }
                };
    }

    public static void prefetchDesignCategories(Context context)
    {
        try {
            UIController instance =
                UIController.getInstance(context);
            ArticleProvider articleProvider = instance.getCEWE().getModule(
                CWMResources.class).getFactory().getArticleProvider();

            // For each CardFormat.Config whose article the provider has, loads its design
            // categories on a forked task and discards the result. An interrupt ends the whole
            // loop, not just the current article.
            Forked.fork(() -> {
                {
                    for (CardFormat.Config config : CardFormat.Config.values()) {
                        int articleId = config.mArticleId;
                        if (articleProvider.hasArticle(articleId)) {
                            try {
                                UtilDesignCategories.getDesignCategories(instance, articleId);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            // A RuntimeException while resolving the provider or starting the task is logged, not
            // thrown to the caller.
            Log.e(UtilCard.class, e);
        }
    }
}
