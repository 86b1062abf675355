package de.brilaro.cewe.cewefotowelt;

import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * From the start screen through the photo selection to the cloud drive: a folder of the drive
 * (served by the drive's stand-in from a folder made for the run) opens and a photo is picked for
 * prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
public class StartScreenCloudDriveTest {

    @Test
    public void aPhotoOfAFolderIsPicked() throws Exception {
        StartScreenGooglePhotosTest.writePhotos(new File(StartScreen.CLOUD_DRIVE_FOLDER, "Garden"), Color.GREEN, Color.YELLOW);
        StartScreenGooglePhotosTest.pickSecondPhoto("Cloud drive", "Garden", "target/start-screen-cloud-drive.png");
    }
}
