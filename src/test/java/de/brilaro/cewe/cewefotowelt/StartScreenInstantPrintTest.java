/*
 * Drives an instant print order from start to finish. Development mode is written to the stored
 * configuration before the app starts, and a simulated GPS fix feeds the store finder. The test
 * picks a store with a photo machine and some photos, then waits for the print list to show a
 * price. It reads the sticky order's code from the order manager and, last, checks only the pixel
 * bounds of each file that order wrote, in name order, against the photos' orientation.
 */
package de.brilaro.cewe.cewefotowelt;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Instant prints from the development screen's DFM entry (this build's partner has no instant
 * print page): store finder, a store with a photo machine, the prints, the order at the photo
 * machine and its code (the app starts once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenInstantPrintTest {
    @Test
    public void anInstantPrintOrderGivesItsCode() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        // The entry is committed to the configuration file before StartScreen.start(), so the
        // started app reads development mode from the file.
        TypedMap configuration = new TypedMap(app.getConfigurationFile());
        configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.DEVELOPMENT_MODE).setBoolean(true);
        configuration.commit();
        StartScreenPrintsTest.makePhotos();
        StartScreen.Started started = StartScreen.start();

        // the user lets the store finder use the position of the device, in Paris
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The GPS provider is enabled on the shadow before the fix is simulated, so the fix
        // arrives through an enabled provider.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.86);
        paris.setLongitude(2.35);
        // Gives the fix the current time instead of leaving it at zero.
        paris.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(paris);

        StartScreen.tap(started.activity, "DFM");
        // Store names may show in a popup window rather than the activity's own, hence the
        // window-wide tap.
        StartScreenPrintsTest.tapInWindows("Photo Paris Centre");
        StartScreenPrintsTest.tapInWindows(started.activity.getString(R.string.locfinder_select_shop));
        StartScreenPrintsTest.choosePhotos(started.activity);
        StartScreen.tap(started.activity, started.activity.getString(R.string.button_next));
        StartScreen.awaitScreen(started.activity, UIS_DFMPrintList.class);
        // The list is awaited until a price text appears, so the screenshot shows the list with
        // its prices.
        StartScreenPrintsTest.awaitTextPart(started.activity, "€0.75");
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/instant-print-list.png"));
        StartScreen.tap(started.activity, "Next");

        StartScreen.awaitScreen(started.activity, UIS_DfmStickyCode.class);
        // The code comes from the order manager rather than the screen; awaitText then checks that
        // the screen shows this same code.
        String code = DfmOrderManager.getLastStickyOrder(started.activity).getCode();
        StartScreen.awaitText(started.activity, code);
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/instant-print-code.png"));
        assertEquals(8, code.length());
        // the photo machine's files keep their photos' orientation (the last photo is portrait)
        File order = new File(new File(app.getFilesDir(), "photo_machine_orders"), code);
        List<String> sizes = new ArrayList<>();
        // File.list() gives no order, so a TreeSet sorts the names and the sizes compare in a
        // fixed order.
        for (String file : new TreeSet<>(Arrays.asList(order.list()))) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // decoded.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(order, file).getPath(), bounds);
            sizes.add(bounds.outWidth + "x" + bounds.outHeight);
        }
        // Three files: the first two landscape at 900x600 and, by name order, the last one
        // portrait at 600x900.
        assertEquals(List.of("900x600", "900x600", "600x900"), sizes);
    }
}
