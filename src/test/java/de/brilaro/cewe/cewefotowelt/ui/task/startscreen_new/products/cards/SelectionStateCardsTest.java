package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SelectionStateCardsTest {

    @Test
    public void aChosenFormatLeadsToItsDesignCategoriesAndBack() {
        CardFormat folded = new CardFormat(null, CardFormat.Config.FOLDED);
        ISelectionState chosen = new SelectionStateCards(folded);

        ISelectionState next = chosen.nextChoice();
        assertTrue(next instanceof SelectionStateCardDesign);
        assertEquals(4001, ((SelectionStateCardDesign) next).getFormat().getArticleId());
        assertEquals(chosen, next.prevChoice());
        // one choice back from a chosen format is the card page, whose choices are the formats
        assertEquals(new SelectionStateCards(""), chosen.prevChoice());
        // the card page itself (no format chosen) has no next choice
        assertNull(new SelectionStateCards("").nextChoice());
    }
}
