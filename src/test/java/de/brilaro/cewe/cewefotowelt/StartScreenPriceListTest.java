package de.brilaro.cewe.cewefotowelt;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the side menu: the price list down to the table of a format (the app starts once per process, so in a class and fork of its own).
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
        touch(decor(a), "Photos");
        touch(decor(a), "from €0.19*");
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("DBG photos: " + StartScreen.visibleTexts(a.getWindow().getDecorView()));
        shot(a, "photos");
    }

}
