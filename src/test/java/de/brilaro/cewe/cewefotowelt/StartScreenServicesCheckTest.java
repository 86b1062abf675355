/*
 * Runs the management console's services check from start to finish under Robolectric. Development
 * mode and FakeCloud's URL, as the cloud API override, go into the app's configuration file before
 * StartScreen.start. The test then opens the console, runs its services entry, and fills in and
 * submits the login dialog that the check raises. When the result dialog appears, its view tree is
 * walked for table rows. Each row is keyed by the first word of its description, and its state
 * icon is compared by the drawable resource it was made from.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The management console's "Check services" lists the services of the ordering details with the
 * state their calls give: the photo cloud's login (answered in its form) and the cloud drive's API
 * data pass, Picasa's and Dropbox's stand-ins answer unavailable, the Places query answers. In a class (and fork) of its own: the configuration is set before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenServicesCheckTest {
    @Test
    public void theServicesShowWithTheirState() throws Exception {
        // Try-with-resources closes the FakeCloud when the test ends, whether it passes or fails.
        try (FakeCloud cloud = new FakeCloud()) {
            AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
            TypedMap configuration = new TypedMap(app.getConfigurationFile());
            configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.DEVELOPMENT_MODE).setBoolean(true);
            configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.CMP_API_URL_OVERRIDE).setValue(cloud.url());
            configuration.commit();
            StartScreen.Started started = StartScreen.start();

            StartScreen.tap(started.activity, "Show Management CONSOLE");
            // The latest dialog is the console that the tap just opened. Its decor view is the
            // root that execute searches for the entry's text.
            View console = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            StartScreenManagementConsoleTest.execute(console, "Show a dialog with the services information");
            // the checks run in the background; the photo cloud's check logs in through its form
            View form = awaitDialog(started.activity.getString(R.string.checkout_cmp_register));
            findHint(form, started.activity.getString(R.string.form_register_entermail)).setText("me@example.org");
            findHint(form, started.activity.getString(R.string.checkout_login_password)).setText(FakeCloud.PASSWORD);
            clickButton(form, started.activity.getString(R.string.login));
            // then their results show in a dialog of their own
            View result = awaitDialog(started.activity.getString(R.string.constraint_services_description));
            StartScreen.screenshot(result, new File("target/services-check.png"));
            // LinkedHashMap keeps the rows in table order. Two descriptions that share a first
            // word would keep only the later row.
            Map<String, Integer> states = new LinkedHashMap<>();
            for (TableRow row : rows(result, new ArrayList<>())) {
                // Child 1 of each row must be the state ImageView and child 2 the description
                // TextView, or a cast fails. The key is the text before the first space:
                // "Places-API-Key ..." gives "Places-API-Key". A description without a space makes
                // indexOf return -1, and substring then throws.
                String description = ((TextView) row.getChildAt(2)).getText().toString();
                ImageView state = (ImageView) row.getChildAt(1);
                // getCreatedFromResId gives the drawable resource the icon was created from, so
                // states are compared by resource and not by pixels.
                states.put(description.substring(0, description.indexOf(' ')), shadowOf(state.getDrawable()).getCreatedFromResId());
            }
            // If a service has no row, states.get returns null and the (int) unboxing throws
            // NullPointerException instead of failing the assertion.
            assertEquals(R.drawable.icon_ok, (int) states.get("CEWE"));
            assertEquals(R.drawable.icon_ok, (int) states.get("ACD-Token"));
            assertEquals(R.drawable.icon_fatal, (int) states.get("Google"));
            assertEquals(R.drawable.icon_problem, (int) states.get("Dropbox-Token"));
            assertEquals(R.drawable.icon_ok, (int) states.get("Places-API-Key"));
        }
    }

    /**
     * The window of the dialog shown last, once it shows the text.
     */
    private static View awaitDialog(String text) throws InterruptedException {
        // Each round advances the paused main looper by 20 ms and also sleeps 20 ms of real time,
        // so the background checks can post their results. The deadline is measured in wall-clock
        // time.
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (StartScreen.findShown(dialog.getWindow().getDecorView(), text) != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        // On timeout the message lists what the latest dialog does show, to make the failure
        // readable.
        throw new AssertionError("\"" + text + "\" is not shown: " + StartScreen.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /**
     * Depth-first, pre-order collection of table rows. Rows nested inside other rows are collected
     * too. The same list is filled and returned. The loop condition tests instanceof ViewGroup on
     * each pass, so leaf views add nothing further.
     */
    private static List<TableRow> rows(View view, List<TableRow> rows) {
        if (view instanceof TableRow) {
            rows.add((TableRow) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            rows(((ViewGroup) view).getChildAt(i), rows);
        }
        return rows;
    }
}
