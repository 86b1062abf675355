/*
 * Sends a view intent with a photoproducts start link through onNewIntent in two situations. While
 * the start screen shows, the same UIS_MainStart instance must take the link and turn to the
 * calendar page, which the test waits for by polling the visible texts. After My projects is
 * opened from the side menu, a book link must bring up the photo book page.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link into the app that arrives while the start screen shows turns it to the linked page; one
 * that arrives over My projects opens a start screen at its page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenLinkTest {
    @Test
    public void linkWhileThePagesShowOpensTheLinkedPage() throws Exception {
        StartScreen.Started started = StartScreen.start();
        // callActivityOnNewIntent hands the intent to the running activity, as a relaunch would,
        // without starting a new one.
        new Instrumentation().callActivityOnNewIntent(started.activity,
                new Intent(Intent.ACTION_VIEW, Uri.parse("photoproducts://start/calendar")));
        UIS_MainStart shown = StartScreen.awaitScreen(started.activity, UIS_MainStart.class);
        // The link must not replace the start screen: the instance shown is still the one the app
        // started with.
        assertSame(started.screen, shown);
        String calendarFormat = started.activity.getString(R.string.products_calendar_portrait);
        List<String> texts = StartScreen.visibleTexts(started.activity.getWindow().getDecorView());
        // Up to 500 turns, each advancing the paused main looper by 20 ms and sleeping 20 ms of
        // real time so background threads can run, which is about 10 s at most; the loop stops
        // once the calendar text shows.
        for (int turn = 0; turn < 500 && !texts.contains(calendarFormat); turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            texts = StartScreen.visibleTexts(started.activity.getWindow().getDecorView());
        }
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/link-calendar.png"));
        // The message lists the texts that were seen, in case the page never turned.
        assertTrue(texts.toString(), texts.contains(calendarFormat));

        // a start link over My projects opens its page on a start screen of its own
        StartScreenSideMenuTest.menu(started.activity, R.string.nav_open);
        // Waits for My projects before the second link is sent, so that the link arrives over that
        // screen and not over the start screen.
        StartScreen.awaitScreen(started.activity, UIS_Workspace.class);
        new Instrumentation().callActivityOnNewIntent(started.activity,
                new Intent(Intent.ACTION_VIEW, Uri.parse("photoproducts://start/book")));
        StartScreen.awaitText(started.activity, started.activity.getString(R.string.pl_product_photobook));
    }
}
