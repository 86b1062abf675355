/*
 * Decides which start-screen pages to show. On construction it pulls resources, configuration,
 * customization and XTCI from the controller's modules, builds a default page list from the
 * available article categories, customer flags and XTCI URLs, installs it as the configuration
 * default and then loads the effective list, in which a committed value overrides the computed
 * defaults. Progress is reported to SetupProgress as a pseudo-module, UNKOWN before the work and
 * STARTED after it.
 */
package de.brilaro.cewe.cewefotowelt.service;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.lang.Objects;
import de.brilaro.property.DefineCollection;
import de.brilaro.property.Documentation;
import de.brilaro.property.PropertyWrite;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class ServiceStartScreenCategories{

    public static final String ID = "de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories";

    /**
     * Assigned only by init from the loaded configuration.
     */
    private List<PageType> mStartScreenPages;

    /**
     * Typed configuration view whose categories property holds the ordered page list.
     */
    public interface CFGStartScreen {
        @DefineCollection
        @Documentation("The categories which the startscreen should display. The default values are set at runtime. Defaults are ignored when different values are committed.")
        public PropertyWrite<List<PageType>> categories();
    }


    public ServiceStartScreenCategories(UIController controller) {
        init(controller.getContext(), controller.getCEWE().getModule(CWMResources.class),
                controller.getCEWE().getModule(CWMConfiguration.class),
                controller.getCEWE().getModule(CWMCustomization.class),
                controller.getCEWE().getModule(CWMXTCIService.class));
    }


    /**
     * Order matters: the computed defaults are written back to the entry before load, so a
     * configuration without a committed value yields the fresh list.
     */
    protected void init(Context ctx, CWMResources resources, CWMConfiguration config, CWMCustomization cust, CWMXTCIService xtci) {
        SetupProgress.setFakeModuleState("ServiceStartScreenCategories", AbsModuleManager.ModuleState.UNKOWN);
        TypedMap.PropertiesEntry entry = config.getConfiguration().getProperties(CFGStartScreen.class);
        final CFGStartScreen defaults = (CFGStartScreen) entry.getDefaults();
        defaults.categories().set(getDefaultCategories(ctx, cust, xtci, resources));

        entry.setDefaults(defaults);
        CFGStartScreen startScreenConfigFinal = (CFGStartScreen) entry.load();
        mStartScreenPages = startScreenConfigFinal.categories().get();
        SetupProgress.setFakeModuleState("ServiceStartScreenCategories", AbsModuleManager.ModuleState.STARTED);

    }


    /**
     * WELCOME and BOOK always come first; the rest follow in a fixed order, each added only when
     * its check passes. For example, with only photo prints and calendars available and no XTCI
     * URLs, the result is WELCOME, BOOK, FOTO, CALENDAR.
     */
    private List<PageType> getDefaultCategories(Context ctx, CWMCustomization cust, CWMXTCIService xtci, CWMResources resources) {
        ArticleProvider articlePr = resources.getFactory().getArticleProvider();

        List<PageType> pages = new ArrayList<PageType>();

        pages.add(PageType.WELCOME);
        pages.add(PageType.BOOK);

        // Either ordinary or creative photo prints enable FOTO, and either photo screens or
        // posters enable WALL_ART.
        if (hasPhotos(articlePr)||hasCreativePhotos(articlePr)) {
            pages.add(PageType.FOTO);
        }
        if (hasPhotoScreens(articlePr)||hasPoster(articlePr)){
            pages.add(PageType.WALL_ART);
        }
        if (hasGreetingCards(articlePr)) {
            pages.add(PageType.GREETING_CARDS);
        }
        if (hasPostcards(articlePr)) {
            pages.add(PageType.POSTCARD);
        }
        if (hasCalendar(articlePr)) {
            pages.add(PageType.CALENDAR);
        }
        if (hasURLCase(cust, xtci)) {
            pages.add(PageType.CASES);
        }

        // Instant print also needs at least one supported DFM print article for this context and
        // is hidden for three customer flags.
        if (hasInstantPhotos(ctx, articlePr) && !cust.isCustDm() && !cust.isCustFnac() && !cust.isCustLeclerc()) {
            pages.add(PageType.INSTANTPRINT);
        }
        // GIFT additionally excludes SystemeU here, while hasURLMore itself excludes only Pixum.
        if (hasURLMore(cust, xtci)&& !cust.isCustPixum() && !cust.isCustSystemeU()) {
            pages.add(PageType.GIFT);
        }

        return pages;
    }

    private boolean hasPhotos(ArticleProvider articlePr) {
        return articlePr.hasCategory(ArticleCategory.Photoprint);
    }

    private boolean hasCreativePhotos(ArticleProvider articlePr) {
        return articlePr.hasCategory(ArticleCategory.PrintCreative);
    }

    private boolean hasPhotoScreens(ArticleProvider articlePr) {
        return articlePr.hasCategory(ArticleCategory.Photoscreen);
    }

    private boolean hasPoster(ArticleProvider articlePr) {
        return articlePr.hasCategory(ArticleCategory.Poster);
    }

    private boolean hasGreetingCards(ArticleProvider articlePr) {
        return articlePr.hasCategory(ArticleCategory.GreetingCard);
    }

    private boolean hasPostcards(ArticleProvider articlePr) {
        // Postcards count if article 7026 exists or the Card category is present.
        return articlePr.hasArticle(7026) || articlePr.hasCategory(ArticleCategory.Card);
    }

    private boolean hasCalendar(ArticleProvider articlePr) {
        return articlePr.hasCategory(ArticleCategory.Calendar);
    }

    private boolean hasInstantPhotos(Context ctx, ArticleProvider articlePr) {
        return articlePr.hasPhotosSofort() && !UtilPrintTypes.getSupportedDfmPrintArticles(ctx).isEmpty();
    }


    /**
     * Throws InternalError when called before init has stored a list.
     */
    public List<PageType> getStartScreenCategories() {
        if (mStartScreenPages == null) {
            throw new InternalError("module not yet created");
        }
        return mStartScreenPages;
    }


    /**
     * Blocks on the async cases URL and enables CASES only for a non-null result; Pixum and
     * SystemeU get false without any lookup.
     */
    private boolean hasURLCase(CWMCustomization cust, CWMXTCIService xtci) {
        if (cust.isCustPixum()){
            return false;
        }
        if (cust.isCustSystemeU()){
            return false;
        }

        try {
            if (xtci.getXTCI().getURLSmartphoneCasesAsync().get() != null) return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("failed to retrieve urlCase from persistent Storage", e);
        } catch (ExecutionException e) {
            // When Objects.traceContains finds an UnknownHostException, the missing connection is
            // logged without a stack trace; other failures log the exception.
            if (Objects.traceContains(e, UnknownHostException.class))
                LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("Can't retrieve urlCase, coz doesn't have inet connection");
            else
                LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("failed to retrieve urlCase from persistent Storage", e);
        }
        return false;
    }

    /**
     * Same blocking lookup for the more URL, returning false on null or any failure; only Pixum is
     * excluded up front.
     */
    private boolean hasURLMore(CWMCustomization cust, CWMXTCIService xtci){
        if (cust.isCustPixum()){
            return false;
        }

        try {
            if (xtci.getXTCI().getURLMoreAsync().get()!=null) return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("failed to retrieve urlMore from persistent Storage", e);
        } catch (ExecutionException e) {
            if (Objects.traceContains(e, UnknownHostException.class))
                LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("Can't retrieve more URL, coz doesn't have inet connection");
            else
                LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("failed to retrieve urlMore from persistent Storage", e);
        }
        return false;
    }
}
