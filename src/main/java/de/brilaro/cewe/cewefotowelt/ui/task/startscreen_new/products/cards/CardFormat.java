/*
 * Pairs one Config entry with a view context to give a card format's article id, image, texts and
 * price. getValidValues keeps only the Config entries whose article the product data has.
 * getByConfig wraps any entry without that check. Texts are resolved from string ids on each call
 * through the context. Equality and hash use only the config, so two formats built from different
 * contexts with the same entry are equal.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

/**
 * A greeting card format that the start screen offers: one article of the product data with its
 * texts. Equal if the config is equal.
 */
public class CardFormat {

    /**
     * Used both to resolve string ids and to reach the article provider for prices and
     * availability.
     */
    private final ViewContext mViewContext;
    private final Config      mConfig;

    CardFormat(ViewContext viewContext, Config config) {
        mViewContext = viewContext;
        mConfig = config;
    }

    public Config getConfig() {
        return mConfig;
    }

    public int getArticleId() {
        return mConfig.mArticleId;
    }

    public int getImageRes() {
        return mConfig.mImageRes;
    }

    public String getTitle() {
        return mViewContext.getContext().getString(mConfig.mTitleRes);
    }

    public String getSubtitle() {
        return mViewContext.getContext().getString(mConfig.mSubtitleRes);
    }

    public String getInfoText() {
        return mViewContext.getContext().getString(mConfig.mInfoTextRes);
    }

    /**
     * @return the price of the blank card (without design)
     */
    @NotInMain
    public String getPrice() {
        // Reads product data through the article provider, which is why callers must stay off the
        // main thread.
        return UtilProductInfo.getPrice(mConfig.mArticleId, true, mViewContext.getContext(), mViewContext.getArticleProvider(), true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The view context is ignored on purpose, so formats compare equal by their Config entry
        // alone.
        return Objects.equals(mConfig, ((CardFormat) o).mConfig);
    }

    @Override
    public int hashCode() {
        // Matches equals, because both use only mConfig.
        return mConfig.hashCode();
    }

    /**
     * @return the formats whose article the product data has, in the order of Config
     */
    @NotInMain
    public static List<CardFormat> getValidValues(ViewContext viewContext) {
        List<CardFormat> formats = new ArrayList<>();
        for (Config config : Config.values()) {
            // If the product data has FOLDED's article but not SQUARE's, the list holds FOLDED
            // alone. Entries keep their declaration order.
            if (viewContext.getArticleProvider().hasArticle(config.mArticleId)) {
                formats.add(new CardFormat(viewContext, config));
            }
        }
        return formats;
    }

    public static CardFormat getByConfig(ViewContext viewContext, Config config) {
        // Unlike getValidValues, this does not check that the article exists in the product data.
        return new CardFormat(viewContext, config);
    }

    /**
     * The card articles (ids of the product data) with their texts.
     */
    public enum Config {
        /**
         * Constructor arguments are, in order: article id, image, title, subtitle and info text
         * resource ids. Both entries share the same image.
         */
        FOLDED(4001, R.drawable.global_project_no_image, R.string.products_card_folded, R.string.products_card_folded_subtitle,
                R.string.products_card_folded_info),
        SQUARE(4002, R.drawable.global_project_no_image, R.string.products_card_square, R.string.products_card_square_subtitle,
                R.string.products_card_square_info);

        final int mArticleId;
        final int mImageRes;
        final int mTitleRes;
        final int mSubtitleRes;
        final int mInfoTextRes;

        Config(int articleId, int imageRes, int titleRes, int subtitleRes, int infoTextRes) {
            mArticleId = articleId;
            mImageRes = imageRes;
            mTitleRes = titleRes;
            mSubtitleRes = subtitleRes;
            mInfoTextRes = infoTextRes;
        }
    }
}
