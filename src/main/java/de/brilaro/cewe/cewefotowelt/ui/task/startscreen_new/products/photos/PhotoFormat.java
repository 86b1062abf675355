/*
 * Pairs a Config entry with a ViewContext to give a start screen photo product its page type,
 * resources, titles, lowest price and availability. getValidValues orders all Config values
 * through the shared ProductSorter, using the summer and winter order arrays. It then keeps only
 * the formats whose isValid check passes. getByConfig searches that list. The price is computed on
 * first use and cached per instance, and equality depends on the config alone.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.print.util.UtilXtciPrintArticles;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

public class PhotoFormat {
    /**
     * One sorter is shared by every getValidValues call.
     */
    private static ProductSorter<Config> sProductSorter = new ProductSorter<>();

    private final ViewContext mViewContext;
    private final Config mConfig;
    /**
     * Lowest price cache; null until getPrice has computed a value.
     */
    private String mPrice;


    PhotoFormat(ViewContext viewContext, Config config) {
        mViewContext = viewContext;
        mConfig = config;
    }

    public PageType getPageType() {
        return mConfig.mPageType;
    }

    public ArticleCategory getArticleCategory() {
        return mConfig.mArticleCategory;
    }

    /**
     * Only PANORAMAS has an aspect category; every other config returns null.
     */
    public ArticleCategory getAspectCategory() {
        if (this.mConfig == Config.PANORAMAS) {
            return ArticleCategory.PhotoscreenPanorama;
        } else {
            return null;
        }
    }

    public int getImageRes() {
        return mConfig.mImageId;
    }

    public String getActionbarTitle() {
        return mViewContext.getContext().getString(mConfig.mActionbarTitleRes);
    }

    public String getTitle() {
        // PHOTOS takes its title from UtilXtciPrintArticles instead of its mTitleRes entry.
        if (mConfig == Config.PHOTOS) {
            return UtilXtciPrintArticles.getPhotoprintProductName(mViewContext.getContext());
        } else {
            return mViewContext.getContext().getString(mConfig.mTitleRes);
        }
    }

    public String getSubtitle() {
        return mViewContext.getContext().getString(mConfig.mSubtitleRes);
    }

    @NotInMain
    public synchronized String getPrice() {
        // Synchronized, so concurrent callers don't compute the price twice. INSTANT_PRINT has no
        // article category, so it returns an empty string and caches nothing.
        if (mConfig == Config.INSTANT_PRINT) {
            return "";
        }
        // If getLowestPrice returns null, the price is looked up again on the next call.
        if (mPrice == null) {
            mPrice = UtilProductInfo.getLowestPrice(ProjectSpecifics.getSupportedArticles(mViewContext.getContext(), mConfig.mArticleCategory),
                    mViewContext.getArticleProvider(), mViewContext.getContext());
        }
        return mPrice;
    }

    public String getInfoText() {
        return mViewContext.getContext().getString(mConfig.mInfoTextRes);
    }

    @NotInMain
    public boolean isValid() {
        // INSTANT_PRINT needs both its resource flag and INSTANTPRINT among the available
        // products. PANORAMAS needs its flag and its article category. All other configs need only
        // their article category.
        switch (mConfig) {
            case INSTANT_PRINT:
                return mViewContext.getContext().getResources().getBoolean(R.bool.startscreen_show_instant_print_in_photo_area)
                        && mViewContext.getAvailableProducts().contains(PageType.INSTANTPRINT);
            case PANORAMAS:
                return mViewContext.getContext().getResources().getBoolean(R.bool.startscreen_products_show_panoramas)
                        && mViewContext.getArticleProvider().hasCategory(mConfig.mArticleCategory);
            default:
                return mViewContext.getArticleProvider().hasCategory(mConfig.mArticleCategory);
        }
    }

    /**
     * Two formats with the same config are equal even if they were built with different view
     * contexts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhotoFormat that = (PhotoFormat) o;
        return Objects.equals(mConfig, that.mConfig);
    }

    public Config getConfig() {
        return mConfig;
    }

    @NotInMain
    public static List<PhotoFormat> getValidValues(ViewContext viewContext) {
        List<PhotoFormat> formats = new ArrayList<>();
        // The sorter gets both season order arrays together with every Config value, and it
        // decides the order of the result.
        Config[] photoConfigValues = sProductSorter.getSortedProducts(viewContext, R.array.startscreen_photos_order_summer,
                R.array.startscreen_photos_order_winter, Config.values());

        // Validity is checked per config after sorting, so the result keeps the sorter's order
        // minus the invalid entries.
        for (Config value : photoConfigValues) {
            PhotoFormat photoFormat = new PhotoFormat(viewContext, value);
            if (photoFormat.isValid())
                formats.add(photoFormat);
        }

        return formats;
    }

    /**
     * Builds the whole valid list again on each call. Returns null when the config is not among
     * the valid formats.
     */
    public static PhotoFormat getByConfig(ViewContext viewContext, Config config) {
        for (PhotoFormat value : getValidValues(viewContext)) {
            if (value.mConfig == config)
                return value;
        }
        return null;
    }

    /**
     * Each entry fixes, in order, the page type, article category, image, action bar title, title,
     * subtitle and info text resources. INSTANT_PRINT has a null article category.
     */
    public enum Config {
        PHOTOS(PageType.FOTO, ArticleCategory.Photoprint, R.drawable.prod_foto_premium_01, R.string.empty, R.string.fotos,
                R.string.st_tile_subtitle_photos, R.string.st_tile_photos_infotext),
        CREATIVE_PHOTOS(PageType.FOTO, ArticleCategory.PrintCreative, R.drawable.prod_foto_kreativ_01, R.string.empty, R.string.st_tile_title_creative,
                R.string.st_tile_subtitle_creative, R.string.st_tile_creative_infotext),
        PANORAMAS(PageType.FOTO, ArticleCategory.PosterPanorama, R.drawable.prod_foto_pano_01, R.string.pl_product_premium_poster, R.string.st_tile_title_panorama,
                R.string.st_tile_subtitle_panorama, R.string.empty),
        INSTANT_PRINT(PageType.INSTANTPRINT, null, R.drawable.prod_cat_sofort, R.string.st_subtop_fotos_immediately,
                R.string.st_subtop_fotos_immediately, R.string.st_tile_subtitle_photos_instant, R.string.st_tile_photos_instant_steps);

        private final PageType mPageType;
        private final ArticleCategory mArticleCategory;
        private final int mImageId;
        private final int mActionbarTitleRes;
        private final int mTitleRes;
        private final int mSubtitleRes;
        private final int mInfoTextRes;

        Config(PageType pageType, ArticleCategory articleCategory, int imageId, int actionbarTitleRes, int titleRes, int subtitleRes, int infoTextRes) {
            mPageType = pageType;
            mArticleCategory = articleCategory;
            mImageId = imageId;
            mActionbarTitleRes = actionbarTitleRes;
            mTitleRes = titleRes;
            mSubtitleRes = subtitleRes;
            mInfoTextRes = infoTextRes;
        }
    }

}
