package de.brilaro.cewe.cewefotowelt;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.prints.PrintsEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the start screen through the photo selection to the online photo library: its albums show
 * (served by the library's stand-in from a folder made for the run), an album opens and a photo is
 * picked for prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
public class StartScreenGooglePhotosTest {

    @Test
    public void aPhotoOfAnAlbumIsPicked() throws Exception {
        writePhotos(new File(StartScreen.PHOTO_LIBRARY_FOLDER, "Summer trip"), Color.RED, Color.BLUE);
        pickSecondPhoto("Google Photos", "Summer trip", "target/start-screen-google-photos.png");
    }

    /**
     * From the start screen to the photo selection, logs in to the online source, opens its
     * folder (album), picks its second photo and goes on: the print project holds the photo.
     */
    static void pickSecondPhoto(String source, String folder, String screenshot) throws Exception {
        pickSecondPhoto(openSource(source), folder, screenshot);
    }

    /**
     * From the start screen to the photo selection, logs in to the online source and opens it.
     */
    static ActivityCeweFotowelt openSource(String source) throws Exception {
        // the user has let the app read the photos (the photo picker asks for it with every source)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityCeweFotowelt activity = StartScreen.start().activity;
        StartScreen.tap(activity, activity.getString(ViewFull_MainStart.getTitleRes(PageType.FOTO)));
        StartScreen.tap(activity, activity.getString(R.string.fotos));
        StartScreen.awaitScreen(activity, UIS_Photoselection.class);
        logIn(activity, source);
        StartScreen.touch(activity, source);
        return activity;
    }

    /**
     * In the opened source, opens its folder (album), picks its second photo and goes on: the
     * print project holds the photo.
     */
    static void pickSecondPhoto(ActivityCeweFotowelt activity, String folder, String screenshot) throws Exception {
        StartScreen.touch(activity, folder);
        StartScreen.awaitText(activity, "Select all");
        StartScreen.touch(activity, StartScreenPhotosTest.shownPhotos(activity.getWindow().getDecorView(), new ArrayList<>()).get(1));
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 1));
        // the host draws no frames: a photo starts loading when it is drawn, and fades in over the next frames
        for (int frame = 0; frame < 3; frame++) {
            StartScreen.screenshot(activity.getWindow().getDecorView(), new File(screenshot));
            StartScreen.runLooper(StartScreen.SETTLED);
        }
        StartScreen.tap(activity, activity.getString(R.string.button_next));
        UIS_SettingsForAllPrints settings = StartScreen.awaitScreen(activity, UIS_SettingsForAllPrints.class);
        assertEquals(1, settings.getProject().getAbstraction(PrintsEditor.class).get().groupById().size());
    }

    /**
     * Logs in to the online source in the photo selection's settings (Settings).
     */
    static void logIn(ActivityCeweFotowelt activity, String source) throws Exception {
        StartScreen.tap(activity, "Settings");
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View row = (View) StartScreen.findShown(settings, source).getParent();
        Button logIn = StartScreenPartnerChooseTest.find(row, Button.class, activity.getString(R.string.button_login));
        for (int turn = 0; turn < 500 && logIn == null; turn++) {
            StartScreen.runLooper(1);
            logIn = StartScreenPartnerChooseTest.find(row, Button.class, activity.getString(R.string.button_login));
        }
        logIn.performClick();
        // the settings close once the source is signed in
        for (int turn = 0; turn < 1000 && ShadowDialog.getLatestDialog().isShowing(); turn++) {
            StartScreen.runLooper(1);
        }
    }

    /**
     * Writes a small JPEG of each colour into the folder (photo0.jpg, photo1.jpg, ...).
     */
    static void writePhotos(File folder, int... colors) throws Exception {
        folder.mkdirs();
        for (int i = 0; i < colors.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(folder, "photo" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }
}
