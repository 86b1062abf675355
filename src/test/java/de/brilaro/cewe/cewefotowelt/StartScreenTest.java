/*
 * Starts the app and checks that the first screen is UIS_MainStart. It also checks that the titles
 * of the SHIPPED page types appear among the shown texts, in the order SHIPPED gives.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenTest {
    /**
     * The categories that the shipped product data offers to the build's partner (Leclerc, whose
     * order server account names a "more" page), in the start screen's order.
     */
    private static final List<PageType> SHIPPED = Arrays.asList(
            PageType.WELCOME, PageType.BOOK, PageType.FOTO, PageType.WALL_ART, PageType.GREETING_CARDS,
            PageType.POSTCARD, PageType.CALENDAR, PageType.GIFT);

    @Test
    public void appStartsWithTheShippedCategories() throws Exception {
        StartScreen.Started started = StartScreen.start();
        assertTrue("first screen: " + started.screen, started.screen instanceof UIS_MainStart);

        List<String> expected = new ArrayList<>();
        for (PageType page : SHIPPED) {
            // Each expected title is the string resource that ViewFull_MainStart.getTitleRes gives
            // for the page type.
            expected.add(started.activity.getString(ViewFull_MainStart.getTitleRes(page)));
        }
        List<String> shown = new ArrayList<>(started.texts);
        // retainAll on a copy keeps only the shown texts that equal an expected title, in the
        // order they were shown. Other texts drop out. A missing title makes the list shorter, and
        // a title shown twice stays twice, so both fail the equality check.
        shown.retainAll(expected);
        assertEquals(expected, shown);
    }
}
