/*
 * Writes a signal log under the app's native crash log file name before the app starts. After
 * start it reads the report name, "crash-" plus digits, from the newest dialog, and checks that
 * this report's folder under crashes holds a signal.log with the written line.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

/**
 * A native crash of the last run (its signal log) is reported when the app starts again. In a
 * class (and fork) of its own: the log is written before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenNativeCrashTest {
    @Test
    public void nativeCrashOfTheLastRunIsReported() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        // Written before StartScreen.start(), because the last run's log is looked at when the app
        // starts.
        Files.write(new File(app.getFilesDir(), AbsApplicationCewe.nativeCrashLoggerFile).toPath(),
                "signal 11 in the renderer\n".getBytes(StandardCharsets.UTF_8));

        StartScreen.start();
        String shown = StartScreen.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        // Takes the first "crash-" followed by digits in the joined texts of the dialog.
        Matcher report = Pattern.compile("crash-\\d+").matcher(shown);
        assertTrue("a report is named: " + shown, report.find());
        // The report's folder is named by the matched text, e.g. crashes/crash-123/signal.log.
        byte[] signals = Files.readAllBytes(new File(app.getFilesDir(), "crashes/" + report.group() + "/signal.log").toPath());
        assertTrue(new String(signals, StandardCharsets.UTF_8).contains("signal 11 in the renderer"));
    }
}
