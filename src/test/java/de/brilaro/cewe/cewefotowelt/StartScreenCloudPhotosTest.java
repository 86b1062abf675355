/*
 * Runs the print flow against a FakeCloud. It puts one JPEG in an event and commits the app's
 * cloud API URL override to the cloud's URL before the app starts. It then goes from the start
 * screen's photo tile into the photo selection and logs in through the dialog. Finally it opens
 * the event, picks its first photo and continues to the print settings, where exactly one print
 * group must exist. The try-with-resources closes the cloud when the test ends, whether it passes
 * or fails.
 */
package de.brilaro.cewe.cewefotowelt;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.core.collections.TypedMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the photo selection: the photo cloud asks a user who is not logged in to log in, then shows
 * its photo events (served by the photo cloud's stand-in); a photo of one goes into the print project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
public class StartScreenCloudPhotosTest {
    @Test
    public void thePhotoCloudLogsInAndAPhotoOfAnEventGoesIntoThePrintProject() throws Exception {
        try (FakeCloud cloud = new FakeCloud()) {
            // A 64x48 bitmap filled with magenta and compressed to JPEG at quality 90 gives the
            // bytes the cloud serves for the event's photo; the width and height given to addPhoto
            // repeat that size.
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.MAGENTA);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            cloud.addPhoto("Holiday", "beach.jpg", 64, 48, jpeg.toByteArray());
            // The override is committed before StartScreen.start() below, so the starting app
            // already reads the cloud's URL from its configuration.
            TypedMap configuration = new TypedMap(((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile());
            configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.CMP_API_URL_OVERRIDE).setValue(cloud.url());
            configuration.commit();
            // the user has let the app read the photos
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            ActivityCeweFotowelt a = StartScreen.start().activity;
            // The start screen tile is found by the title resource for PageType.FOTO, then the
            // photos entry by its string.
            StartScreen.tap(a, a.getString(ViewFull_MainStart.getTitleRes(PageType.FOTO)));
            StartScreen.tap(a, a.getString(R.string.fotos));
            StartScreen.awaitScreen(a, UIS_Photoselection.class);
            StartScreen.touch(a, a.getString(R.string.vfs_cwcloud));
            // The login dialog is found by waiting for the register text in it; getRootView widens
            // the search to the whole dialog window so its fields and login button can be reached.
            View login = awaitText(dialog(), a.getString(R.string.checkout_cmp_register)).getRootView();
            // Fields are located by their hint text, so a change of hint string breaks this
            // lookup.
            findHint(login, a.getString(R.string.form_register_entermail)).setText("me@example.org");
            // The login only succeeds with FakeCloud.PASSWORD as the password.
            findHint(login, a.getString(R.string.checkout_login_password)).setText(FakeCloud.PASSWORD);
            clickButton(login, a.getString(R.string.login));

            StartScreen.touch(a, "Holiday");
            List<View> photos = new ArrayList<>();
            // Polls until a photo view shows or TIMEOUT_MS passes. Each pass runs the paused
            // looper one step and lets shownPhotos add the shown photos under the decor view to
            // the list. If none appear in time, the list stays empty and photos.get(0) below
            // throws IndexOutOfBoundsException.
            for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; photos.isEmpty() && System.currentTimeMillis() < end; ) {
                StartScreen.runLooper(1);
                StartScreenPhotosTest.shownPhotos(decor(a), photos);
            }
            StartScreen.touch(a, photos.get(0));
            // photos_selected formatted with 1 is the count text the selection shows once the
            // single photo is picked.
            StartScreen.awaitText(a, a.getString(R.string.photos_selected, 1));
            StartScreen.screenshot(decor(a), new File("target/cloud-photos.png"));
            StartScreen.tap(a, a.getString(R.string.button_next));
            UIS_SettingsForAllPrints settings = StartScreen.awaitScreen(a, UIS_SettingsForAllPrints.class);
            // One picked photo must give exactly one group in the project's prints editor.
            assertEquals(1, settings.getProject().getAbstraction(PrintsEditor.class).get().groupById().size());
        }
    }
}
