package de.brilaro.cewe.cewefotowelt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * quantity and delivery, and the tables of the sections without a format step (greeting cards,
 * postcards) (the app starts once per process, so in a class and fork of its own).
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
        open(a, "Photos");
        open(a, "from €0.12*");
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
        back(a);
        back(a);
        open(a, "Photoscreens");
        open(a, "Poster 50x70");
        awaitText(decor(a), "€12.95");
        // the greeting cards: one table of all of them (the section's other card categories aside)
        back(a);
        back(a);
        sectionTable(a, "Greeting cards", "Square greeting card", "€2.29", "target/pricelist-cards.png");
        // the postcards: a section of their own
        back(a);
        sectionTable(a, "Postcard", "Postcard A6", "€1.49", "target/pricelist-postcards.png");
    }

    /**
     * Opens a section without a format step and awaits its table with the article and its price.
     */
    private static void sectionTable(ActivityCeweFotowelt a, String section, String article, String price, String png)
            throws Exception {
        open(a, section);
        awaitText(decor(a), article);
        awaitText(decor(a), price);
        drawFrames(a);
        StartScreen.screenshot(decor(a), new java.io.File(png));
    }

    /**
     * Touches the text and lets the step left fade out.
     */
    private static void open(ActivityCeweFotowelt a, String text) throws Exception {
        StartScreen.touch(a, text);
        drawFrames(a);
    }

    /**
     * Steps back and lets the step left fade out.
     */
    private static void back(ActivityCeweFotowelt a) throws Exception {
        a.onBackPressed();
        drawFrames(a);
    }

    /**
     * Draws frames while the looper runs, so that the views of the steps left fade out (the host
     * draws none).
     */
    private static void drawFrames(ActivityCeweFotowelt a) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor(a).getWidth(), decor(a).getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            StartScreen.runLooper(1);
            decor(a).draw(canvas);
        }
    }

    /**
     * Chooses the entry at the position in the spinner that shows the text, as its drop-down does.
     */
    private static void choose(ActivityCeweFotowelt a, String shown, int position) throws Exception {
        ((Spinner) awaitText(decor(a), shown).getParent()).setSelection(position);
    }
}
