package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The articles of the partner's product data, as the screens ask for them.
 */
public final class UtilArticles {

    private UtilArticles() {
    }

    private static ArticleProvider getProvider(Context context) {
        return AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider();
    }

    /**
     * @return the ids of the articles of the categories, as the product data lists them
     */
    public static List<Integer> getArticles(Context context, ArticleCategory... categories) {
        return getProvider(context).getArticles(categories);
    }

    /**
     * @return a new set of the article's categories; empty if the article is unknown
     */
    public static Set<ArticleCategory> getArticleCategories(Context context, int articleId) {
        Set<ArticleCategory> categories = EnumSet.noneOf(ArticleCategory.class);
        try {
            categories.addAll(getProvider(context).getArticleCategories(articleId));
        } catch (EntityNotFoundException e) {
            // an unknown article has no categories
        }
        return categories;
    }

    /**
     * @return the articles of the ids that the product data knows, in the order of the ids
     */
    public static List<Article> fromIds(Context context, List<Integer> articleIds) {
        ArticleProvider provider = getProvider(context);
        List<Article> articles = new ArrayList<>();
        for (Integer id : articleIds) {
            try {
                articles.add(provider.getArticleById(id));
            } catch (EntityNotFoundException e) {
                // ids that the product data does not know are left out
            }
        }
        return articles;
    }
}
