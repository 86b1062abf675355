package de.brilaro.cewe.cewefotowelt;

import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.prints.model.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Photos of two folders chosen (one un-chosen again), 3 of each; one print of the print list
 * edited: format, quantity and crop; the list's price follows, and the cart charges the list's
 * quantities (the app starts once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
// tall enough that the folders and photos of the storage show at once
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
public class StartScreenEditPrintTest {
    @Test
    public void onePrintEditedThePriceFollows() throws Exception {
        StartScreenPrintsTest.makePhotos();
        StartScreenGooglePhotosTest.writePhotos(new File(Environment.getExternalStorageDirectory(), "Pictures/Misc"), Color.RED, Color.GREEN);
        StartScreen.Started started = StartScreen.start();
        ActivityCeweFotowelt activity = started.activity;
        // the camera folder's photos, and of the second folder's two the second is un-chosen by a second tap
        StartScreenPrintsTest.chooseCameraPhotos(activity);
        activity.onBackPressed();
        StartScreen.awaitText(activity, "Camera");
        activity.onBackPressed();
        StartScreen.touch(activity, "Pictures");
        StartScreen.touch(activity, "Misc");
        StartScreen.awaitText(activity, "Select all");
        List<View> photos = StartScreenPhotosTest.shownPhotos(activity.getWindow().getDecorView(), new ArrayList<>());
        StartScreen.touch(activity, photos.get(0));
        StartScreen.touch(activity, photos.get(1));
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 5));
        StartScreen.touch(activity, photos.get(1));
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 4));
        StartScreen.tap(activity, activity.getString(R.string.button_next));
        UIS_SettingsForAllPrints settings = StartScreen.awaitScreen(activity, UIS_SettingsForAllPrints.class);
        // 3 of each
        StartScreen.tap(activity, "1×");
        StartScreen.tap(activity, "+");
        StartScreen.tap(activity, "+");
        StartScreen.tap(activity, activity.getString(R.string.button_next));
        StartScreenPrintsTest.awaitTextPart(activity, "€2.28");

        StartScreen.tap(activity, "Photo print 10x15, glossy");
        StartScreen.awaitScreen(activity, UIS_EditPrint.class);
        StartScreen.tap(activity, "Photo print 10x15, glossy");
        StartScreen.tap(activity, "Photo print 13x18, matt");
        // crop: the photo is moved in its print once the print shows (drawn: the host draws no frames)
        Print edited = settings.getProject().getPrints().get(0);
        for (int i = 0; i < 100 && edited.matrix().get() == null; i++) {
            StartScreenPrintsTest.idle(5);
            StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/prints-edit.png"));
            StartScreenPrintsTest.drag(shownPage((ViewGroup) StartScreenPrintsTest.find(activity.getWindow().getDecorView(), ViewPager.class)), 30, 20);
        }
        // picking the format the print already has keeps its crop
        StartScreenCheckoutTest.await(activity, View.class, v -> StartScreenPrintsTest.ARTICLE_13X18.equals(v.getTag())).performClick();
        StartScreen.runLooper(StartScreen.SETTLED);
        assertNotNull(edited.matrix().get());
        // 2 of the edited print
        StartScreen.tap(activity, "3×");
        StartScreen.tap(activity, "-");
        activity.onBackPressed();

        StartScreen.awaitScreen(activity, UIS_XTCIPrintList.class);
        StartScreenPrintsTest.awaitTextPart(activity, "€2.49");
        assertEquals(StartScreenPrintsTest.ARTICLE_13X18, edited.articleId().get());
        assertNotNull(edited.matrix().get());

        // the cart charges the list's quantities
        StartScreenCheckoutTest.await(activity, View.class, v -> v.getId() == R.id.next_button_icon).performClick();
        StartScreen.awaitScreen(activity, UIS_Shoppingcart.class);
        StartScreenPrintsTest.awaitTextPart(activity, "€2.49");
        StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/prints-cart.png"));
    }

    /**
     * @return the page of the pager that shows
     */
    private static View shownPage(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() - pager.getScrollX() == 0 && page.getWidth() > 0) {
                return page;
            }
        }
        return pager;
    }
}
