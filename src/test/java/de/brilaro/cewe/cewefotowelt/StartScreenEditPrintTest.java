package de.brilaro.cewe.cewefotowelt;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.prints.model.Print;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * One print of the print list edited: format, quantity and crop; the list's price follows (the app
 * starts once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenEditPrintTest {
    @Test
    public void onePrintEditedThePriceFollows() throws Exception {
        StartScreenPrintsTest.makePhotos();
        StartScreen.Started started = StartScreen.start();
        UIS_SettingsForAllPrints settings = StartScreenPrintsTest.choosePhotos(started.activity);
        StartScreen.tap(started.activity, started.activity.getString(R.string.button_next));
        StartScreenPrintsTest.awaitTextPart(started.activity, "€0.57");

        StartScreen.tap(started.activity, "Photo print 10x15, glossy");
        StartScreen.awaitScreen(started.activity, UIS_EditPrint.class);
        StartScreen.tap(started.activity, "Photo print 10x15, glossy");
        StartScreen.tap(started.activity, "Photo print 13x18, matt");
        // crop: the photo is moved in its print once the print shows (drawn: the host draws no frames)
        Print edited = settings.getProject().getPrints().get(0);
        for (int i = 0; i < 100 && edited.matrix().get() == null; i++) {
            StartScreenPrintsTest.idle(5);
            StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/prints-edit.png"));
            StartScreenPrintsTest.drag(shownPage((ViewGroup) StartScreenPrintsTest.find(started.activity.getWindow().getDecorView(), ViewPager.class)), 30, 20);
        }
        StartScreen.tap(started.activity, "1×");
        StartScreen.tap(started.activity, "+");
        started.activity.onBackPressed();

        StartScreen.awaitScreen(started.activity, UIS_XTCIPrintList.class);
        StartScreenPrintsTest.awaitTextPart(started.activity, "€1.16");
        assertEquals(StartScreenPrintsTest.ARTICLE_13X18, edited.articleId().get());
        assertNotNull(edited.matrix().get());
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
