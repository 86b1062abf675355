package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

/**
 * A book format that the start screen offers, with the product data of its article category.
 * Equal if the config is equal.
 */
public class BookFormat {

    private final ViewContext mViewContext;
    private final Config      mConfig;
    private String            mPrice;

    BookFormat(ViewContext viewContext, Config config) {
        mViewContext = viewContext;
        mConfig = config;
    }

    public Config getConfig() {
        return mConfig;
    }

    public ArticleCategory getArticleCategory() {
        return mConfig.mArticleCategory;
    }

    public int getImageRes() {
        return mConfig.mImageRes;
    }

    public String getTitle() {
        return mViewContext.getContext().getString(mConfig.mTitleRes);
    }

    /**
     * @return the covers that the category's articles come with, e.g. "hardcover, softcover"
     */
    @NotInMain
    public String getSubtitle() {
        StringBuilder res = new StringBuilder();
        try {
            for (ArticleCover cover : mViewContext.getArticleProvider().getCovers(mConfig.mArticleCategory).keySet()) {
                if (res.length() > 0) {
                    res.append(", ");
                }
                res.append(UtilProductInfo.replaceStringForCover(cover.getName(), mViewContext.getContext()));
            }
        } catch (EntityNotFoundException e) {
            // no covers known: no subtitle
        }
        return res.toString();
    }

    /**
     * The lowest price of the category's articles; computed once.
     */
    @NotInMain
    public synchronized String getPrice() {
        if (mPrice == null) {
            mPrice = UtilProductInfo.getLowestPrice(ProjectSpecifics.getSupportedArticles(mViewContext.getContext(), mConfig.mArticleCategory),
                    mViewContext.getArticleProvider(), mViewContext.getContext());
        }
        return mPrice;
    }

    /**
     * @return the fewest pages that a book of this format has, or -1 if unknown
     */
    public int getMinPages(ArticleProvider articleProvider) {
        return UtilProductInfo.getMinimumPages(articleProvider, mConfig.mArticleCategory);
    }

    @NotInMain
    public boolean isValid() {
        return mViewContext.getArticleProvider().hasCategory(mConfig.mArticleCategory);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(mConfig, ((BookFormat) o).mConfig);
    }

    @Override
    public int hashCode() {
        return mConfig.hashCode();
    }

    /**
     * @return the formats whose category the product data has, in the order of Config
     */
    @NotInMain
    public static List<BookFormat> getValidValues(ViewContext viewContext) {
        List<BookFormat> formats = new ArrayList<>();
        for (Config config : Config.values()) {
            BookFormat format = new BookFormat(viewContext, config);
            if (format.isValid()) {
                formats.add(format);
            }
        }
        return formats;
    }

    /**
     * @return the format of this config, also if the product data lacks it
     */
    public static BookFormat getByConfig(Config config, ViewContext viewContext) {
        return new BookFormat(viewContext, config);
    }

    public enum Config {
        PHOTOBOOK(ArticleCategory.Photobook, R.drawable.global_project_no_image, R.string.pl_product_photobook),
        PURE(ArticleCategory.PureBook, R.drawable.global_project_no_image, R.string.pl_product_photobook_pure);

        private final ArticleCategory mArticleCategory;
        private final int             mImageRes;
        private final int             mTitleRes;

        Config(ArticleCategory articleCategory, int imageRes, int titleRes) {
            mArticleCategory = articleCategory;
            mImageRes = imageRes;
            mTitleRes = titleRes;
        }
    }
}
