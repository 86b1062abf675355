/*
 * Tests PriceListSpecifics in two ways. Through a ViewCreatorPricelist, it checks that the cards
 * section skips the format, paper and cover steps and rewrites the price-list state. Directly, it
 * checks that view creators are cached per section and that a section without one gives null.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Test;

public class PriceListSpecificsTest {

    /**
     * The cards have no format step: the price list goes on to the table of the greeting cards
     * (the table lists the articles that are in all the categories it is given), with an earlier
     * article choice cleared.
     */
    @Test
    public void cardsSectionListsTheGreetingCardsWithoutFormatStep() {
        PriceListState state = new PriceListState();
        state.setPriceListCategory(PriceListCategories.CARDS);
        state.setArticleNrToShowInPriceList(1234);
        state.setArticleCategoryToShowInPriceList(ArticleCategory.Photobook);
        // Every constructor argument except the specifics is null, so these calls run without any
        // view or context.
        ViewCreatorPricelist creator = new ViewCreatorPricelist(null, null, null, new PriceListSpecifics());

        // After the three calls return null, the state no longer holds the Photobook category and
        // article 1234 that were set above.
        assertNull(creator.createFormatOrTypeView(state, null));
        assertNull(creator.createPaperView(state, null));
        assertNull(creator.createCoverOrSizeView(state, null));
        // The category array is replaced as a whole, and it holds only GreetingCard.
        assertArrayEquals(new ArticleCategory[]{ArticleCategory.GreetingCard}, state.getArticleCategoryToShowInPriceList());
        // The article number 1234 set above has become -1.
        assertEquals(-1, state.getArticleNrToShowInPriceList());
    }

    @Test
    public void creatorsAreMadeOncePerSectionAndUnknownSectionsHaveNone() {
        PriceListSpecifics specifics = new PriceListSpecifics();
        // assertSame checks identity, so the second call must return the same creator object as
        // the first.
        assertSame(specifics.getViewCreatorForCategory(PriceListCategories.POSTCARDS, null, null, null, null),
                specifics.getViewCreatorForCategory(PriceListCategories.POSTCARDS, null, null, null, null));
        // For a section without a creator, the availability check says false and the getter
        // returns null rather than throwing.
        assertFalse(specifics.isViewCreatorAvailable(PriceListCategories.PURE));
        assertNull(specifics.getViewCreatorForCategory(PriceListCategories.PURE, null, null, null, null));
    }
}
