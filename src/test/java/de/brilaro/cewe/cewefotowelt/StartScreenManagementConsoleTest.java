/*
 * Runs the development screen's management console through its actions in a fixed order on one
 * postcard project called "Holiday": mail the log, back up, check, migrate, then delete and
 * restore. Each action is found by its description text and run by the Execute button beside it.
 * Background work is awaited by loops that run the paused main looper, some also sleeping, and
 * poll a started intent, a file length, a text, the current screen or a dialog. The restore relies
 * on the zip written by the backup step, and after the migration a new development screen shows,
 * so the console is opened and taken again from the newest dialog.
 */
package de.brilaro.cewe.cewefotowelt;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The management console of the development screen: "Logger: Remote" mails the log file,
 * "Backup Projects" zips the projects beside
 * their folder, "Project check" checks the files of the newest project, "Migrate Legacy" takes
 * the old projects over and returns, "Restore Projects" brings the backup back into My projects. In a class (and fork)
 * of its own: the configuration is set before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenManagementConsoleTest {
    @Test
    public void consoleBacksUpChecksAndMigratesTheProjects() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        TypedMap configuration = new TypedMap(app.getConfigurationFile());
        configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.DEVELOPMENT_MODE).setBoolean(true);
        configuration.commit();
        StartScreen.Started started = StartScreen.start();
        // The project is created after start so that the backup, the check and the restore have
        // something to work on; assertOk fails the test if creation fails.
        app.getWorkspace().create(CWProjectPostcard.class, "Holiday", DTProjectStatus.ProjectStatus.Normal).assertOk();

        StartScreen.tap(started.activity, "Show Management CONSOLE");
        View console = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // the log goes to the mail app as a content address that it is allowed to read
        execute(console, "Send the log file by email");
        // The chooser may be started only after background work, so the looper runs one step at a
        // time for up to 500 turns until an intent is recorded.
        Intent chooser = shadowOf(started.activity).getNextStartedActivity();
        for (int turn = 0; turn < 500 && chooser == null; turn++) {
            StartScreen.runLooper(1);
            chooser = shadowOf(started.activity).getNextStartedActivity();
        }
        // The mail intent sits inside the chooser as EXTRA_INTENT; its stream must be a content
        // URI carrying the read grant flag.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the stream through the content resolver throws if the URI cannot be served, so
        // this line proves the log can be read.
        app.getContentResolver().openInputStream(log).close();
        execute(console, "Backups the current");
        File backup = new File(app.getFilesDir(), "my_cewe_projects.zip");
        // Waits while the zip is missing or empty (length 0), for up to 500 turns of 20 ms looper
        // time plus 20 ms sleep.
        for (int turn = 0; turn < 500 && backup.length() == 0; turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(backup + " is written", backup.length() > 0);

        execute(console, "Checks the files");
        View check = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The verbose box is checked before start is pressed; the test then waits for the line
        // "executing VerifyPackIntegrity" in the check dialog.
        StartScreenPartnerChooseTest.find(check, CheckBox.class, app.getString(R.string.pm_project_fs_check_verbose)).setChecked(true);
        StartScreenPartnerChooseTest.find(check, Button.class, app.getString(R.string.pm_project_fs_check_start)).performClick();
        for (int turn = 0; turn < 500 && find(check, "executing VerifyPackIntegrity") == null; turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(StartScreen.visibleTexts(check).toString(), find(check, "executing VerifyPackIntegrity") != null);

        execute(console, "Invokes the migration");
        // the migration shows its own screen and then returns to a new development screen
        AbsUserInterfaceState<?> screen = started.screen;
        // The wait ends only when the current screen is a UIS_Development that is not the original
        // instance and has appeared; 5000 turns allow up to about 200 s.
        for (int turn = 0; turn < 5000 && !(screen instanceof UIS_Development && screen != started.screen && screen.isAppearead()); turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            screen = UIController.getInstance(started.activity).getCurrentUIS();
        }
        // The assertion itself leaves out isAppearead; it checks only the type and that the
        // instance is new.
        assertTrue("back from the migration: " + screen, screen instanceof UIS_Development && screen != started.screen);

        // the console removes all projects and restores the backup: My projects lists the project again
        StartScreen.tap(started.activity, "Show Management CONSOLE");
        // The console is read again from the newest dialog, since the earlier one was opened
        // before the migration.
        console = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        execute(console, "Deletes all projects");
        execute(console, "Restore the current");
        // The restore asks for confirmation, answered with the platform's "yes" text.
        StartScreenSideMenuTest.clickButton(StartScreenSideMenuTest.dialog(), app.getString(android.R.string.yes));
        // Runs the looper until the newest dialog closes, at most 500 turns.
        for (int turn = 0; turn < 500 && ShadowDialog.getLatestDialog().isShowing(); turn++) {
            StartScreen.runLooper(1);
        }
        StartScreen.tap(started.activity, "Show Workspace Manager");
        // The restored project shows by its name in the Workspace Manager.
        StartScreenSideMenuTest.awaitText(StartScreenSideMenuTest.decor(started.activity), "Holiday");
        StartScreen.screenshot(StartScreenSideMenuTest.decor(started.activity), new File("target/screenshots/workspace-restored.png"));
    }

    /**
     * Taps "Execute" of the console's action whose description starts so.
     */
    static void execute(View console, String description) {
        // Matching uses contains, so any shown or hidden text holding the description is taken;
        // the Execute button is searched among the siblings in that text's parent.
        TextView action = find(console, description);
        StartScreenPartnerChooseTest.find((View) action.getParent(), Button.class, "Execute").performClick();
    }

    private static TextView find(View view, String text) {
        // Depth-first, parent before children: returns the first TextView whose text contains the
        // given text, whether or not it is shown (Buttons are TextViews too), or null when none
        // matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
