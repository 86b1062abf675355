/*
 * Checks that the start screen's product pages show no text that reads like the name of a string
 * resource. Names of three or more words, taken from R.string by reflection, are reduced to
 * lower-case letters and digits and used as keys. The test then taps each of five product pages,
 * reduces every visible text the same way, and records any text whose key matches. It goes back
 * between pages and expects no matches at all.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;

/**
 * The start screen's product pages show texts, not the names of their text resources.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenTextsTest {
    /**
     * Texts of several words whose resource is named by the same words.
     */
    private static final List<String> NAMED_BY_TEXT = Arrays.asList("number_of_pages", "settings_for_all_prints", "out_of_memory");

    @Test
    public void productPagesShowNoResourceNames() throws Exception {
        StartScreen.Started started = StartScreen.start();
        // a resource name of three or more words, as its words: "st_tile_title_pip" shows as "St tile title pip"
        Map<String, String> names = new HashMap<>();
        // getFields returns the public static fields of R.string, one per string resource.
        // Splitting on "_" counts the words: "out_of_memory" has 3 and is excluded through
        // NAMED_BY_TEXT, while names of one or two words are never added.
        for (Field field : R.string.class.getFields()) {
            if (field.getName().split("_").length >= 3 && !NAMED_BY_TEXT.contains(field.getName())) {
                // The key keeps only letters and digits, in lower case. "pm_damaged_msg" becomes
                // "pmdamagedmsg", and so would a shown text "Pm damaged msg".
                names.put(field.getName().replaceAll("[^A-Za-z0-9]", "").toLowerCase(), field.getName());
            }
        }
        List<String> shownNames = new ArrayList<>();
        for (PageType page : Arrays.asList(PageType.FOTO, PageType.WALL_ART, PageType.GREETING_CARDS, PageType.CALENDAR, PageType.BOOK)) {
            StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(page)));
            for (String text : StartScreen.visibleTexts(started.activity.getWindow().getDecorView())) {
                // Shown texts go through the same reduction, so spacing, punctuation and case
                // differences between a text and a resource name do not prevent a match.
                String name = names.get(text.replaceAll("[^A-Za-z0-9]", "").toLowerCase());
                if (name != null) {
                    // Records, for example, "FOTO: Pm damaged msg (pm_damaged_msg)" so that a
                    // failure names the page, the text and the resource.
                    shownNames.add(page + ": " + text + " (" + name + ")");
                }
            }
            // Back returns toward the start screen, where the next page's title is tapped.
            started.activity.onBackPressed();
        }
        // Comparing with an empty list, rather than asserting emptiness, makes a failure print
        // every offending entry.
        assertEquals(new ArrayList<String>(), shownNames);
    }
}
