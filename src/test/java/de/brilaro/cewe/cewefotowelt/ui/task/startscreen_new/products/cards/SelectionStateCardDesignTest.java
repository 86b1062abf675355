/*
 * Checks how the design choices for a chosen card format are built from the result of loading
 * online design categories. A failed or empty load yields only the blank design, while a loaded
 * list is passed through unchanged as the choices. A state built on the blank entry reports itself
 * blank, and one built on a real category does not.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.core.json.JSONObject;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import std.Result;
import std.datasource.DSErr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SelectionStateCardDesignTest {

    @Test
    public void withoutOnlineCategoriesTheFormatOffersTheBlankCard() {
        CardFormat folded = new CardFormat(null, CardFormat.Config.FOLDED);
        // A ServiceUnavailable error stands for a server that cannot be reached.
        List<DesignCategory> unreachable = SelectionStateCardDesign.choicesOf(
                Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "no server")));
        assertEquals(Collections.singletonList(SelectionStateCardDesign.BLANK), unreachable);
        assertTrue(new SelectionStateCardDesign(folded, unreachable.get(0)).isBlank());
        // An empty but successful list falls back to the same single blank choice.
        assertEquals(unreachable, SelectionStateCardDesign.choicesOf(Result.ok(Collections.<DesignCategory>emptyList())));

        DesignCategory wedding = new DesignCategory(new JSONObject("{\"id\":\"category-wedding\"}"), "");
        List<DesignCategory> online = SelectionStateCardDesign.choicesOf(Result.ok(Collections.singletonList(wedding)));
        assertEquals(Collections.singletonList(wedding), online);
        // Only the BLANK entry counts as blank, so a real category must not.
        assertFalse(new SelectionStateCardDesign(folded, wedding).isBlank());
    }
}
