/*
 * Checks DynamicHelp.Pages, which keeps an active index over a list of help pages, moves an
 * out-of-range index to the nearest end, and shows a previous or next button only where there is a
 * page in that direction.
 */
package de.brilaro.cewe.applib.core.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DynamicHelpTest {

    @Test
    public void pagingStaysWithinThePagesAndShowsTheButtonsThatLeadSomewhere() {
        DynamicHelpPageDefinition first = new DynamicHelpPageDefinition(1, null);
        DynamicHelpPageDefinition second = new DynamicHelpPageDefinition(2, null);
        DynamicHelpPageDefinition third = new DynamicHelpPageDefinition(3, null);
        DynamicHelp.Pages pages = new DynamicHelp.Pages(Arrays.asList(first, second, third));

        // A new Pages starts on index 0, so the first page is active and only the next button is
        // shown.
        assertSame(first, pages.getPageInfo());
        assertFalse(pages.isPreviousButtonPresent());
        assertTrue(pages.isNextButtonPresent());

        pages.setActivePage(1);
        assertTrue(pages.isPreviousButtonPresent());
        assertTrue(pages.isNextButtonPresent());
        assertEquals(Arrays.asList(second), pages.getNextPageInfos());

        // Index 7 is past a three-page list and is moved to the last index, 2, where the next
        // button disappears.
        pages.setActivePage(7);
        assertEquals(2, pages.getActivePageNr());
        assertSame(third, pages.getPageInfo());
        assertFalse(pages.isNextButtonPresent());

        pages.setActivePage(-1);
        // A negative index is moved to 0.
        assertEquals(0, pages.getActivePageNr());
    }
}
