package de.brilaro.cewe.applib.print.util;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The print articles that the app offers for the photo machines in the stores.
 */
public final class UtilPrintTypes {

    private UtilPrintTypes() {
    }

    /**
     * @return the allowed instant print articles of the product data
     */
    public static List<Integer> getSupportedDfmPrintArticles(Context context) {
        return UtilXtciPrintArticles.getAllowedArticles(context, ArticleCategory.InstantPrint);
    }

    /**
     * @return the allowed instant print articles that the price list for the store has
     */
    public static List<Article> getSupportedDfmPrintArticles(Context context, StoreLocation location) throws XTCIException, InterruptedException {
        PricelistResponse prices = getPrices(context, location, AbsApplicationCewe.getXtciService(context));
        if (prices == null || prices.getContent() == null || prices.getContent().getArticles() == null) {
            return new ArrayList<>();
        }
        List<Integer> supported = getSupportedDfmPrintArticles(context);
        List<Article> result = new ArrayList<>();
        for (Article article : prices.getContent().getArticles().getArticles()) {
            if (supported.contains(article.getId())) {
                result.add(article);
            }
        }
        return result;
    }

    /**
     * The price list of the instant print articles for printing on site (in the store).
     */
    public static PricelistResponse getPrices(Context context, StoreLocation location, XTCIService service) throws XTCIException, InterruptedException {
        if (location == null) {
            throw new IllegalArgumentException("no store location");
        }
        return service.getPricelistArtIds(Collections.singletonList(TransferModel.ON_SITE), Collections.emptyList(),
                getSupportedDfmPrintArticles(context));
    }

    /**
     * @return the formats of the photo print articles supported for upload
     */
    public static List<PrintType> getXTCIPrintFormats(Context context) {
        List<PrintType> result = new ArrayList<>();
        ArticleProvider provider;
        try {
            provider = AbsApplicationCewe.getCeweResources(context).getArticleProvider();
        } catch (InterruptedException e) {
            // the callers run on a worker thread that checks its interrupt itself
            Thread.currentThread().interrupt();
            return result;
        }
        for (Integer articleId : UtilXtciPrintArticles.getSupportedPrintArticles(context)) {
            try {
                result.add(PrintType.fromArticle(provider, articleId));
            } catch (EntityNotFoundException e) {
                // not in the product data: no format to offer
            }
        }
        return result;
    }

    /**
     * Prints for the photo machines store "DFM_InstantPrint:" and the article's type as their
     * article.
     */
    private static final String DFM_ID_PREFIX = "DFM_InstantPrint:";

    /**
     * @return the instant print formats that the project's store offers; without a store those of
     * the product data. Their ids are the photo machine ids (DFM_ID_PREFIX + article type).
     */
    public static List<PrintType> getDfmPrintFormats(Context context, CWProject<PrintCollection> project) throws XTCIException, InterruptedException {
        StoreLocation location = UtilStoreLocation.getStoreLocation(project);
        List<Article> articles;
        if (location == null) {
            ArticleProvider provider = AbsApplicationCewe.getCeweResources(context).getArticleProvider();
            articles = new ArrayList<>();
            for (Integer articleId : getSupportedDfmPrintArticles(context)) {
                try {
                    articles.add(provider.getArticleById(articleId));
                } catch (EntityNotFoundException e) {
                    // not in the product data: no format to offer
                }
            }
        } else {
            articles = getSupportedDfmPrintArticles(context, location);
        }
        List<PrintType> result = new ArrayList<>();
        for (Article article : articles) {
            Vec2f size = article.getSize() == null ? new Vec2f(0, 0) : new Vec2f(article.getSize().getWidth(), article.getSize().getHeight());
            result.add(new PrintType(DFM_ID_PREFIX + article.getType(), article.getId(), size, true, article.getName()));
        }
        return result;
    }

    /**
     * @return the format of the print's article among the given formats, or null if none is it
     */
    public static PrintType getMatchingPrintFormat(Print print, List<PrintType> printTypes) {
        String articleId = print.articleId().get();
        for (PrintType type : printTypes) {
            if (type.getId().equals(articleId)) {
                return type;
            }
        }
        return null;
    }
}
