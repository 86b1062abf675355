package de.brilaro.cewe.cewefotowelt;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;

/**
 * From the side menu: the price list down to the table of a format, whose prices follow the chosen
 * quantity and delivery (the app starts once per process, so in a class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenPriceListTest {
    @Test
    public void priceListShowsTheTableOfAFormat() throws Exception {
        ActivityCeweFotowelt a = StartScreen.start().activity;
        menu(a, R.string.nav_prices);
        StartScreen.touch(a, "Photos");
        StartScreen.touch(a, "from €0.12*");
        // the table: each format of the section with its price, the upload with the shipping of
        // the order server's catalogue, the delivery time
        awaitText(decor(a), "Photo print 10x15, glossy");
        awaitText(decor(a), "upload");
        awaitText(decor(a), "€4.95");
        // another quantity: the scaled prices from 50 pieces on
        choose(a, "1 to 49 pieces", 1);
        awaitText(decor(a), "€0.31");
        // another delivery: picked up at a store, with no shipping
        choose(a, "Mail order", 1);
        awaitText(decor(a), "€0.00");
        awaitText(decor(a), "€0.31");
        StartScreen.screenshot(decor(a), new java.io.File("target/pricelist-table.png"));
        // a section of several article categories lists the formats of each
        a.onBackPressed();
        a.onBackPressed();
        StartScreen.touch(a, "Photoscreens");
        StartScreen.touch(a, "Poster 50x70");
        awaitText(decor(a), "€12.95");
    }

    /**
     * Chooses the entry at the position in the spinner that shows the text, as its drop-down does.
     */
    private static void choose(ActivityCeweFotowelt a, String shown, int position) throws Exception {
        ((Spinner) awaitText(decor(a), shown).getParent()).setSelection(position);
    }
}
