package de.brilaro.cewe.applib.print.util;

import android.content.Context;

import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.Objects;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Filters print articles against the XTCI allowed and forbidden article lists, decides which
 * quality is preferred and converts unsupported photo print articles into supported ones.
 */
public class UtilXtciPrintArticles
{
    /**
     * Both lists are read from resources on first use and kept in static fields from then on, so
     * later calls ignore the Context they are given.
     */
    private static int[] allowedArticles;
    private static int[] forbiddenArticles;


    /**
     * An id is allowed when the allowed list is empty or contains it, and the forbidden list does
     * not contain it. The forbidden list wins over the allowed list.
     */
    public static boolean isAllowedArticle(Context context, int articleId)
    {
        if(allowedArticles == null){
            allowedArticles = context.getResources().getIntArray(R.array.xtci_allowed_articles);
        }
        // An empty allowed list means no restriction, so only the forbidden list decides.
        if (allowedArticles.length > 0 && !Arrays.contains(allowedArticles, articleId))
        {
            return false;
        }
        if(forbiddenArticles == null){
            forbiddenArticles = context.getResources().getIntArray(R.array.xtci_forbidden_articles);
        }

        return !Arrays.contains(forbiddenArticles, articleId);
    }

    public static List<Integer> getAllowedArticles(Context context, ArticleCategory... categories)
    {
        return Collections.filter(UtilArticles.getArticles(context, categories), n -> isAllowedArticle(context, n));
    }

    /**
     * The premium name is used as soon as any allowed photo print article carries QualityPremium.
     */
    public static String getPhotoprintProductName(Context context)
    {
        if (!getAllowedArticles(context, ArticleCategory.Photoprint,
                ArticleCategory.QualityPremium).isEmpty())
        {
            return context.getString(R.string.productgroup_premiumphoto);
        } else
        {
            return context.getString(R.string.fotos);
        }
    }

    /**
     * Returns the allowed photo print articles of the first quality that has any, so premium and
     * standard are never mixed. If neither quality has any, all allowed photo print articles are
     * returned. The result may be empty.
     */
    public static List<Integer> getSupportedPrintArticles(Context context)
    {
        // premium is preferred over standard
        ArticleCategory[] qualities = new ArticleCategory[]{ArticleCategory.QualityPremium,
                ArticleCategory.QualityStandard};
        for (ArticleCategory quality : qualities)
        {
            List<Integer> l = getAllowedArticles(context, ArticleCategory.Photoprint, quality);
            if (!l.isEmpty())
            {
                return l;
            }
        }

        // if neither quality is available, fall back to all allowed photo print articles
        return getAllowedArticles(context, ArticleCategory.Photoprint);
    }

    public static boolean isSupportedPrintArticle(Context context, int articleId){
        return isSupportedPrintArticle(context, articleId, false);
    }
    /**
     * Checks whether the article is supported by XTCI. If convert is true then the article
     * is also supported if it can be converted into a supported article.
     */
    public static boolean isSupportedPrintArticle(Context context, int articleId, boolean convert)
    {
        // The direct check has to come first, because getConvertedSupportedPrintArticle returns
        // null for ids that are already supported.
        return getSupportedPrintArticles(context).contains(articleId) || ((convert && getConvertedSupportedPrintArticle(context, articleId) != null) ? true : false);

    }

    /**
     * Both lists are built once at class load. The second list also ignores WithBorder in the
     * second matching pass.
     */
    private static List<ArticleCategory> qualityCategories = Collections.filter(Arrays.toList(
            ArticleCategory.values()), ArticleCategory::isPrintQuality);
    private static List<ArticleCategory> qualityAndBorderCategories =
            Collections.concat(qualityCategories, java.util.Collections.singletonList(ArticleCategory.WithBorder));

    private static Set<ArticleCategory> getArticleCategoriesWithout(
            Context context,
            int articleId,
            Collection<ArticleCategory> toRemove)
    {
        // removeAll acts on the set returned by getArticleCategories itself.
        Set<ArticleCategory> articleCategories = UtilArticles.getArticleCategories(context, articleId);
        articleCategories.removeAll(toRemove);
        return articleCategories;
    }

    private static boolean matchesWithoutQuality(Context context, int a, int b)
    {
        return Objects.equals(
                getArticleCategoriesWithout(context, a, qualityCategories),
                getArticleCategoriesWithout(context, b, qualityCategories)
        );
    }

    private static boolean matchesWithoutQualityAndBorder(Context context, int a, int b)
    {
        return Objects.equals(
                getArticleCategoriesWithout(context, a, qualityAndBorderCategories),
                getArticleCategoriesWithout(context, b, qualityAndBorderCategories)
        );
    }

    /**
     * Converts a photo print article into a supported one with the same categories, ignoring
     * the quality first and then quality and border.
     * @return the first supported Id converted from the provided articleId or null if none has been found.
     */
    @Nullable
    public static Integer getConvertedSupportedPrintArticle(Context context, int articleId)
    {
        // not a photo print article? then we have nothing to do
        if (!UtilArticles.getArticleCategories(context, articleId).contains(ArticleCategory.Photoprint))
        {
            return null;
        }
        List<Integer> supportedIds = getSupportedPrintArticles(context);
        // already supported? then we have nothing to do
        if (supportedIds.contains(articleId))
        {
            return null;
        }

        // The first pass keeps the border category, so an alternate that differs only in quality
        // beats one that also differs in border. Within a pass, the order of supportedIds decides.
        for (Integer alternateId : supportedIds)
        {
            if (matchesWithoutQuality(context, articleId, alternateId))
            {
                return alternateId;
            }
        }

        for (Integer alternateId : supportedIds)
        {
            if (matchesWithoutQualityAndBorder(context, articleId, alternateId))
            {
                return alternateId;
            }
        }
        return null;
    }

}
