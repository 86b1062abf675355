/*
 * Drives the wall art selection states built from a WallDecoSelection, once without and once with
 * an article id, and compares each step against states built directly. The back and forward steps
 * are checked through equality with those states.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SelectionStateWallArtTest {

    @Test
    public void aMaterialLeadsToItsArticlesAndAnArticleToTheEditorBackToThePage() {
        // The page state is the first state of the product looked up through its own page type, so
        // the back step from a material must equal a state made this way.
        ISelectionState page = Product.fromPageType(Product.WALL_ART.getPageType()).createFirstState();
        ISelectionState material = new SelectionStateWallArt(new WallDecoSelection(ArticleCategory.Photoscreen));
        // The same category as the material, differing only by the article id set on it.
        WallDecoSelection chosen = new WallDecoSelection(ArticleCategory.Photoscreen);
        chosen.setArticleId(9082);
        ISelectionState article = new SelectionStateWallArt(chosen);

        assertEquals(Product.WALL_ART, material.getProduct());
        // the material's page lists its articles; an article is the last choice
        assertEquals(material, material.nextChoice());
        assertNull(article.nextChoice());
        // back: article -> the material's page -> the wall art page -> the main start screen
        assertEquals(material, article.prevChoice());
        assertEquals(page, material.prevChoice());
        // The page is the first state, so it has neither a previous nor a next choice.
        assertNull(page.prevChoice());
        assertNull(page.nextChoice());
    }
}
