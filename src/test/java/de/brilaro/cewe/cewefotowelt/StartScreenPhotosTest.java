package de.brilaro.cewe.cewefotowelt;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.prints.PrintsEditor;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.FakeMediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the start screen to the photo selection: the local sources show, photos of a folder are
 * chosen (several, and all at once), Back leads from the folder to the sources, the camera roll and
 * the albums show the media store's photos ("Select all" chooses the camera roll's photos, Back
 * leads from an album to the albums), and the chosen photos go into the print project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
// tall enough that three photos of the folder show at once
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
public class StartScreenPhotosTest {

    @Test
    public void threePhotosOfAFolderGoIntoThePrintProject() throws Exception {
        writePhotos();
        // the user has let the app read the photos
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        StartScreen.Started started = StartScreen.start();
        ActivityCeweFotowelt activity = started.activity;
        StartScreen.tap(activity, activity.getString(ViewFull_MainStart.getTitleRes(PageType.FOTO)));
        StartScreen.tap(activity, activity.getString(R.string.fotos));
        StartScreen.awaitScreen(activity, UIS_Photoselection.class);
        List<String> sources = StartScreen.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(sources.toString(), sources.containsAll(List.of("Files", "Camera roll", "Albums")));

        StartScreen.touch(activity, "Files");
        StartScreen.touch(activity, Environment.getExternalStorageDirectory().getName());
        StartScreen.touch(activity, "DCIM");
        StartScreen.touch(activity, "Camera");
        StartScreen.tap(activity, "Select all");
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 4));
        StartScreen.tap(activity, "Deselect all");
        // one after the other: the second photo does not replace the first
        List<View> photos = shownPhotos(activity.getWindow().getDecorView(), new ArrayList<>());
        StartScreen.touch(activity, photos.get(0));
        StartScreen.touch(activity, photos.get(1));
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 2));
        StartScreen.touch(activity, photos.get(2));
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 3));
        screenshot(activity, "target/start-screen-photos.png");

        // Back from the folder up to the root of Files, and from there to the sources
        for (int folder = 0; folder < 4; folder++) {
            activity.onBackPressed();
            StartScreen.runLooper(StartScreen.SETTLED);
        }
        assertTrue(StartScreen.visibleTexts(activity.getWindow().getDecorView()).toString(),
                StartScreen.findShown(activity.getWindow().getDecorView(), "Camera roll") != null);
        // the camera roll shows the media store's camera folder, and a photo of it is chosen
        StartScreen.touch(activity, "Camera roll");
        StartScreen.awaitText(activity, "Select all");
        StartScreen.touch(activity, shownPhotos(activity.getWindow().getDecorView(), new ArrayList<>()).get(0));
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 4));
        screenshot(activity, "target/start-screen-camera-roll.png");
        // "Select all" chooses the folder's photos, not the folder
        StartScreen.tap(activity, "Select all");
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 7));
        activity.onBackPressed();
        // the albums show the media store's folders
        StartScreen.touch(activity, "Albums");
        StartScreen.touch(activity, "Camera");
        StartScreen.awaitText(activity, "Select all");
        screenshot(activity, "target/start-screen-albums.png");
        // Back in an album's folder shows the albums (the album "Camera") at the first press
        activity.onBackPressed();
        StartScreen.awaitText(activity, "Camera");
        // "Select all" on the albums chooses no album and not the media store itself
        StartScreen.tap(activity, "Select all");
        assertTrue(StartScreen.visibleTexts(activity.getWindow().getDecorView()).toString(), StartScreen.findShown(
                activity.getWindow().getDecorView(), activity.getString(R.string.photos_selected, 7)) != null);

        StartScreen.tap(activity, activity.getString(R.string.button_next));
        UIS_SettingsForAllPrints settings = StartScreen.awaitScreen(activity, UIS_SettingsForAllPrints.class);
        assertEquals(7, settings.getProject().getAbstraction(PrintsEditor.class).get().groupById().size());
    }

    /**
     * Writes the screenshot once the shown photos are drawn: the host draws no frames, a photo
     * starts loading when it is drawn, and fades in over the next frames.
     */
    private static void screenshot(ActivityCeweFotowelt activity, String png) throws Exception {
        for (int frame = 0; frame < 3; frame++) {
            StartScreen.screenshot(activity.getWindow().getDecorView(), new File(png));
            StartScreen.runLooper(StartScreen.SETTLED);
        }
    }

    /**
     * Writes four photos made for the run (one colour each) through the device's media store
     * (Robolectric's) to the camera folder of the external storage.
     */
    static void writePhotos() throws java.io.IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < colors.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo" + i + ".jpg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
            Uri photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // what the device's media scanner adds
            values.clear();
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            values.put(MediaStore.MediaColumns.BUCKET_ID, 1);
            values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
            values.put(MediaStore.MediaColumns.WIDTH, bitmap.getWidth());
            values.put(MediaStore.MediaColumns.HEIGHT, bitmap.getHeight());
            resolver.update(photo, values, null, null);
        }
    }

    /**
     * @return the photos whose middle lies in the window, top first
     */
    static List<View> shownPhotos(View view, List<View> photos) {
        if (view instanceof ViewImage2 && view.isShown()) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            if (at[1] >= 0 && at[1] + view.getHeight() / 2 < view.getRootView().getHeight()) {
                photos.add(view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownPhotos(((ViewGroup) view).getChildAt(i), photos);
            }
        }
        photos.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        return photos;
    }
}
