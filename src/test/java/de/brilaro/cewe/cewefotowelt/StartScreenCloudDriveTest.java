package de.brilaro.cewe.cewefotowelt;

import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertNotNull;

/**
 * From the start screen through the photo selection to the cloud drive: a folder of the drive
 * (served by the drive's stand-in from a folder made for the run) opens, Back goes up its folders
 * to the sources, and a photo is picked for prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
public class StartScreenCloudDriveTest {

    @Test
    public void aPhotoOfAFolderIsPicked() throws Exception {
        StartScreenGooglePhotosTest.writePhotos(new File(StartScreen.CLOUD_DRIVE_FOLDER, "Garden"), Color.GREEN, Color.YELLOW);
        StartScreenGooglePhotosTest.writePhotos(new File(StartScreen.CLOUD_DRIVE_FOLDER, "Garden/Pond"), Color.BLUE);
        ActivityCeweFotowelt activity = StartScreenGooglePhotosTest.openSource("Cloud drive");
        // Back goes up a folder, and from the drive's root to the sources
        StartScreen.touch(activity, "Garden");
        StartScreen.touch(activity, "Pond");
        StartScreen.awaitText(activity, "Cloud drive/Garden/Pond");
        for (int folder = 0; folder < 3; folder++) {
            activity.onBackPressed();
            StartScreen.runLooper(StartScreen.SETTLED);
        }
        assertNotNull(StartScreen.visibleTexts(activity.getWindow().getDecorView()).toString(),
                StartScreen.findShown(activity.getWindow().getDecorView(), "Camera roll"));
        StartScreen.touch(activity, "Cloud drive");
        StartScreenGooglePhotosTest.pickSecondPhoto(activity, "Garden", "target/start-screen-cloud-drive.png");
    }
}
