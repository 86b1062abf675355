/*
 * Writes the four camera photos through the media store and lets the app read them, then starts
 * the app and opens the creative print editor from the start screen's photo page. In the editor's
 * photo bar it walks Files, the storage root, DCIM and Camera, and touches the topmost shown
 * photo. After a few drawn frames it reads page 0 of the editor's project and expects its image
 * area to point at a camera photo on the external storage.
 */
package de.brilaro.cewe.cewefotowelt;

import android.Manifest;
import android.os.Environment;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;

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

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo of the photo bar onto a creative print's page (the app starts once per process, so in a
 * test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
// wide enough that the bar shows both folders of the storage and the folder's photos at once
@Config(qualifiers = "w900dp-h600dp-xxhdpi")
public class StartScreenPrintCreativeTest {
    @Test
    public void aPhotoOfThePhotoBarLandsOnThePage() throws Exception {
        // The media store rows carry the names photo0.jpg to photo3.jpg under DCIM/Camera, which
        // the path check at the end relies on.
        StartScreenPhotosTest.writePhotos();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StartScreen.Started started = StartScreen.start();
        ActivityCeweFotowelt activity = started.activity;
        // Taps the photo page's tile, then the creative tile; the awaited editor screen is kept so
        // that its project can be read at the end.
        StartScreen.tap(activity, activity.getString(ViewFull_MainStart.getTitleRes(PageType.FOTO)));
        StartScreen.tap(activity, activity.getString(R.string.st_tile_title_creative));
        UIS_EditorPrintCreative editor = StartScreen.awaitScreen(activity, UIS_EditorPrintCreative.class);

        // Each touch opens the next folder, so the order matters; the storage root shows under the
        // name of the external storage directory.
        StartScreen.touch(activity, "Files");
        StartScreen.touch(activity, Environment.getExternalStorageDirectory().getName());
        StartScreen.touch(activity, "DCIM");
        StartScreen.touch(activity, "Camera");
        // Only the ViewImage2 views whose middle lies in the window, sorted top first, so index 0
        // is the topmost photo.
        List<View> photos = StartScreenPhotosTest.shownPhotos(activity.getWindow().getDecorView(), new ArrayList<>());
        StartScreen.touch(activity, photos.get(0));
        // As in StartScreenPhotosTest.screenshot: the host draws no frames, a photo starts loading
        // when drawn and fades in over the next frames, so three draw-and-settle rounds run.
        for (int frame = 0; frame < 3; frame++) {
            StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/print-creative.png"));
            StartScreen.runLooper(StartScreen.SETTLED);
        }

        String photo = null;
        // Every image area of the page overwrites the variable, so the last one in sorted order is
        // checked.
        for (Area area : editor.getPrjEngineCtrl().getData().getGroup(GroupId.Page0).getSortedAreas()) {
            if (area.getType() == AreaType.Image) {
                photo = String.valueOf(area.getAbstraction(AreaImage.class).getImage());
            }
        }
        // The prefix ends at "photo", so any of the four camera photos passes; with no image area
        // the value stays null and the check fails.
        assertTrue(photo, photo != null && photo.startsWith("local-fs:" + new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo")));
    }
}
