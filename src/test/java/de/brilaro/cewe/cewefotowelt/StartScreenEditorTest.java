package de.brilaro.cewe.cewefotowelt;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.DialogProjectCheck;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From the start screen through a product page into the product's editor, and back to it from the
 * side menu's Info and from the cart (the app starts once per process, so in a test class and fork
 * of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenEditorTest {
    /**
     * A postcard of the shipped product data.
     */
    private static final int POSTCARD_ARTICLE = 5001;

    @Test
    public void aPostcardOfTheStartScreenOpensInTheEditorAndIsReturnedToFromInfoAndCart() throws Exception {
        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(PageType.POSTCARD)));
        String article = AbsApplicationCewe.getCeweResources(started.activity).getArticleProvider().getName(POSTCARD_ARTICLE);
        StartScreen.tap(started.activity, article);

        UIS_EditorPostcard editor = StartScreen.awaitScreen(started.activity, UIS_EditorPostcard.class);

        // a photo made for the run in the postcard's photo area
        StartScreenEditorsTest.putRunPhoto(editor.getProject().getData(), editor.getPrjEngineCtrl());

        // the photo has too few pixels for its area, so its info badge shows in its middle: a drag from
        // the badge (after a touch that closes the photo bar) moves the picture up from where it lay
        Area photo = editor.getPrjEngineCtrl().getData().getGroup(GroupId.Page0).getSortedAreas().stream()
                .filter(area -> area.hasAbstraction(AreaImage.class)).findFirst().get();
        View page = editor.getPrjEngineCtrl().getView(started.activity);
        StartScreen.touch(started.activity, page);
        editor.select(photo.getId());
        float[] before = new float[9];
        float[] after = new float[9];
        float[] view = new float[9];
        photo.getAbstraction(AreaImage.class).getImageMatrix(before);
        editor.getPrjEngineCtrl().getViewMatrix().getValues(view);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + view[2] + (photo.getLeft() + photo.getWidth() / 2) * view[0];
        float y = at[1] + view[5] + (photo.getTop() + photo.getHeight() / 2) * view[0];
        // (the badge is drawn there, above the page, and a tap on it shows the low-resolution message)
        Bitmap tools = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        editor.getPrjEngineCtrl().drawTools(new Canvas(tools));
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/postcard-badge.png"));
        assertTrue(tools.getPixel((int) x - at[0], (int) y - at[1]) != 0);
        long down = SystemClock.uptimeMillis();
        started.activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        started.activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        StartScreen.runLooper(5);
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(StartScreen.findShown(message.getWindow().getDecorView(), started.activity.getString(R.string.pb_text_image_low_dpi)) != null);
        message.dismiss();
        down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            started.activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y - 12 * i, 0));
            StartScreen.runLooper(1);
        }
        photo.getAbstraction(AreaImage.class).getImageMatrix(after);
        assertTrue(Arrays.toString(before) + " -> " + Arrays.toString(after), Math.abs(after[0] - before[0]) < 0.01f
                && Math.abs(after[2] - before[2]) < 0.5f && after[5] < before[5] - 10 && after[5] >= before[5] - 72 / view[0]);

        // the side menu's Info, then Back: the postcard with its photo
        StartScreenSideMenuTest.menu(started.activity, R.string.nav_info);
        StartScreen.awaitScreen(started.activity, UIS_Info.class);
        started.activity.onBackPressed();
        assertEquals("run-photo.png", photoOf(StartScreen.awaitScreen(started.activity, UIS_EditorPostcard.class)));
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/postcard-back-from-info.png"));

        // the cart action, then Back in the cart: the postcard with its photo
        // (its check lists the empty text area, and Next goes on)
        StartScreen.tap(started.activity, "Cart");
        View next = null;
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; next == null && System.currentTimeMillis() < end; ) {
            StartScreen.runLooper(1);
            Dialog check = ShadowDialog.getLatestDialog();
            next = check instanceof DialogProjectCheck ? StartScreen.findShown(check.getWindow().getDecorView(), started.activity.getString(R.string.button_next)) : null;
        }
        next.performClick();
        StartScreen.awaitScreen(started.activity, UIS_Shoppingcart.class);
        started.activity.onBackPressed();
        assertEquals("run-photo.png", photoOf(StartScreen.awaitScreen(started.activity, UIS_EditorPostcard.class)));
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/postcard-back-from-cart.png"));
    }

    private static String photoOf(UIS_EditorPostcard editor) {
        for (Area area : editor.getPrjEngineCtrl().getData().getGroup(GroupId.Page0).getSortedAreas()) {
            if (area.hasAbstraction(AreaImage.class) && area.getAbstraction(AreaImage.class).getImage() != null) {
                return area.getAbstraction(AreaImage.class).getImage().getLastSegment();
            }
        }
        return null;
    }
}
