package de.brilaro.cewe.applib.print.model;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.ArticleSize;
import de.brilaro.core.math.Vec2f;

import java.util.List;

/**
 * A print format that the user can choose: a print article with its size. The id is what a print
 * stores as its article (see Print#articleId): the article id as text.
 */
public class PrintType {
    private final String  mId;
    private final int     mArticleId;
    private final Vec2f   mSize;
    private final boolean mInstantPrint;
    private final String  mName;

    public PrintType(int articleId, Vec2f size, boolean instantPrint, String name) {
        this(String.valueOf(articleId), articleId, size, instantPrint, name);
    }

    /**
     * @param id the id that prints store, when it is not the article id (photo machine formats:
     *           "DFM_InstantPrint:" and the article's type)
     */
    public PrintType(String id, int articleId, Vec2f size, boolean instantPrint, String name) {
        mId = id;
        mArticleId = articleId;
        mSize = size;
        mInstantPrint = instantPrint;
        mName = name;
    }

    /**
     * @return the print format of the article (its size in millimetres, width first)
     */
    public static PrintType fromArticle(ArticleProvider provider, int articleId) throws EntityNotFoundException {
        Article article = provider.getArticleById(articleId);
        ArticleSize size = article.getSize();
        boolean instant = provider.getArticleCategories(articleId).contains(ArticleCategory.InstantPrint);
        return new PrintType(articleId, new Vec2f(size.getWidth(), size.getHeight()), instant, article.getName());
    }

    /**
     * @param id an article id, an instant print format, or the name of an article category (then its
     *           first article counts)
     * @throws IllegalArgumentException if the product data has no such article
     */
    public static PrintType fromId(Context context, String id) {
        try {
            ArticleProvider provider = AbsApplicationCewe.getCeweResources(context).getArticleProvider();
            int articleId;
            try {
                articleId = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                Integer instantPrint = UtilPrint.getInstantPrintArticleId(provider, id);
                if (instantPrint != null) {
                    PrintType format = fromArticle(provider, instantPrint);
                    return new PrintType(id, instantPrint, format.getSize(), true, format.getName());
                }
                List<Integer> articles = provider.getArticles(ArticleCategory.fromStringId(id));
                if (articles.isEmpty()) {
                    throw new IllegalArgumentException("no print article for " + id);
                }
                articleId = articles.get(0);
            }
            return fromArticle(provider, articleId);
        } catch (EntityNotFoundException e) {
            throw new IllegalArgumentException("no print article for " + id, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return mId;
    }

    public int getArticleId() {
        return mArticleId;
    }

    /**
     * @return width and height in millimetres
     */
    public Vec2f getSize() {
        return mSize;
    }

    public boolean isInstantPrint() {
        return mInstantPrint;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrintType && ((PrintType) o).mId.equals(mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
