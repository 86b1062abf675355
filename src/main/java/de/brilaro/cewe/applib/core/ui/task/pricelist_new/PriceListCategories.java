/*
 * Maps each price list section to the article categories it covers. The declaration order is the
 * order allCategories returns, and getArticleCategories hands out a copy so no caller can change a
 * section's array. ViewCreatorAllCategories puts such a copy into the PriceListState of a section
 * shown all at once.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.resources.ArticleCategory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The sections of the price list, each with the article categories it lists.
 */
public enum PriceListCategories {
    PHOTOBOOK(ArticleCategory.Photobook),
    PURE(ArticleCategory.PureBook),
    PHOTOS(ArticleCategory.Photoprint, ArticleCategory.PrintCreative, ArticleCategory.InstantPrint),
    WALLART(ArticleCategory.Photoscreen, ArticleCategory.PhotoscreenQuadratic, ArticleCategory.PhotoscreenPanorama,
            ArticleCategory.PhotoscreenSpecial, ArticleCategory.Poster, ArticleCategory.PosterQuadratic,
            ArticleCategory.PosterPanorama, ArticleCategory.WallDecoQuadradic),
    CARDS(ArticleCategory.Card, ArticleCategory.CardXL, ArticleCategory.GreetingCard, ArticleCategory.EventCard,
          ArticleCategory.EventCardXL, ArticleCategory.SquareCard, ArticleCategory.LongFold, ArticleCategory.ShortFold,
          ArticleCategory.Unfold),
    POSTCARDS(ArticleCategory.Postcards),
    CALENDAR(ArticleCategory.Calendar, ArticleCategory.AdventCalendar);

    /**
     * One array per constant, fixed when the enum loads and shared by every caller.
     */
    private final ArticleCategory[] mArticleCategories;

    PriceListCategories(ArticleCategory... articleCategories) {
        mArticleCategories = articleCategories;
    }

    public ArticleCategory[] getArticleCategories() {
        // Copied so that a caller writing into the result does not change the section for everyone
        // else.
        return mArticleCategories.clone();
    }

    /**
     * @return all sections, in the price list's order
     */
    public static List<PriceListCategories> allCategories() {
        // A read-only list over the array that values() returns.
        return Collections.unmodifiableList(Arrays.asList(values()));
    }
}
