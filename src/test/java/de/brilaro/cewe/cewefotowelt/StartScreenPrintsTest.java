/*
 * Drives the prints flow on a phone-sized screen and holds helpers that the other start-screen
 * tests call. The test makes three photo files, chooses all of them into the settings for all
 * prints, sets a quantity and the 13x18 matt article, and moves on to the print list. It then
 * checks the shown total, each print's quantity and article, and that My projects draws the
 * project's picture in the first photo's blue. The waiting helpers share the wall-clock limit
 * StartScreen.TIMEOUT_MS and keep the paused main looper moving through idle, which also sleeps so
 * that work on other threads can go on.
 */
package de.brilaro.cewe.cewefotowelt;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProject;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.prints.model.Print;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Prints from the start screen: the settings for all prints, editing one print, instant prints
 * (the app starts once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenPrintsTest {
    /**
     * The article id that every print must carry once "Photo print 13x18, matt" has been tapped.
     */
    static final String ARTICLE_13X18 = "2002";

    @Test
    public void settingsForAllPrintsApplyToEveryPrint() throws Exception {
        // The photos and the read permission must be in place before the app starts.
        makePhotos();
        StartScreen.Started started = StartScreen.start();
        UIS_SettingsForAllPrints settings = choosePhotos(started.activity);
        // Tapping "1×" and then "+" must leave a quantity of 2 on every print, and the two article
        // taps must leave the 13x18 article, as asserted below.
        StartScreen.tap(started.activity, "1×");
        StartScreen.tap(started.activity, "+");
        StartScreen.tap(started.activity, "Photo print 10x15, glossy");
        StartScreen.tap(started.activity, "Photo print 13x18, matt");
        StartScreen.tap(started.activity, started.activity.getString(R.string.button_next));

        StartScreen.awaitScreen(started.activity, UIS_XTCIPrintList.class);
        // Matches a part of the shown texts, so the total also passes inside a longer text.
        awaitTextPart(started.activity, "€2.34");
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/prints-settings-for-all.png"));
        // Each print of the project is checked; a project with no prints would pass this loop
        // unchecked.
        for (Print print : settings.getProject().getPrints()) {
            assertEquals(2, (int) print.quantity().get());
            assertEquals(ARTICLE_13X18, print.articleId().get());
        }
        // My projects shows the project's picture: its first photo (blue)
        Bitmap shown = projectPicture(started.activity);
        // Samples the middle pixel. From makePhotos' colour formula, photo0 is rgb(0, 120, 255),
        // which passes blue > 200 and red < 60, while photo1 at rgb(60, 120, 195) would fail on
        // both. This leaves room for JPEG shifts.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }

    /**
     * Opens My projects from the side menu and draws the first project's picture once it is loaded.
     */
    static Bitmap projectPicture(ActivityCeweFotowelt activity) throws Exception {
        // The side menu leads to My projects; the overload then waits for the tile's picture.
        StartScreenSideMenuTest.menu(activity, R.string.nav_open);
        return projectPicture(activity, ViewProject.class);
    }

    /**
     * Draws the picture of the first shown tile of this kind once it is loaded.
     */
    static Bitmap projectPicture(ActivityCeweFotowelt activity, Class<? extends ViewProject> tile) throws Exception {
        // The picture must sit directly in a tile of the given kind and have reached the OK state,
        // which means it is loaded. One more settled run lets pending frames pass before drawing.
        ViewImage2 picture = StartScreenCheckoutTest.await(activity, ViewImage2.class, v -> tile.isInstance(v.getParent()) && v.getState() == ViewImage2.State.OK);
        StartScreen.runLooper(StartScreen.SETTLED);
        // Draws only the picture view, at its own size, into a fresh bitmap.
        Bitmap shown = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(shown));
        return shown;
    }

    /**
     * Three photos made for the run in the camera folder (two landscape, the last portrait), which
     * the user lets the app read.
     */
    static void makePhotos() throws IOException {
        // The photos are written straight as files, with no media store rows, unlike
        // StartScreenPhotosTest.writePhotos; a folder that already exists is kept.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 0; i < 3; i++) {
            // i = 0 and 1 give 1500x1000 (landscape), and i = 2 gives 1000x1500 (portrait).
            Bitmap bitmap = i < 2 ? Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
            // Red and blue move by 60 per photo: (0,120,255), (60,120,195), (120,120,135).
            bitmap.eraseColor(Color.rgb(60 * i, 120, 255 - 60 * i));
            try (FileOutputStream out = new FileOutputStream(new File(camera, "photo" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * From the start screen's photos, or from a photo selection that shows, all photos of the
     * camera folder into the settings for all prints.
     */
    static UIS_SettingsForAllPrints choosePhotos(ActivityCeweFotowelt activity) throws InterruptedException {
        // After the camera photos are chosen, Next leads to the settings screen, which is returned
        // once it shows.
        chooseCameraPhotos(activity);
        StartScreen.tap(activity, activity.getString(R.string.button_next));
        return StartScreen.awaitScreen(activity, UIS_SettingsForAllPrints.class);
    }

    /**
     * From the start screen's photos, or from a photo selection that shows, all photos of the
     * camera folder chosen.
     */
    static void chooseCameraPhotos(ActivityCeweFotowelt activity) throws InterruptedException {
        // If a photo selection already shows, the two start-screen taps are skipped, so callers
        // can use this from either place.
        if (!(UIController.getInstance(activity).getCurrentUIS() instanceof UIS_Photoselection)) {
            StartScreen.tap(activity, activity.getString(ViewFull_MainStart.getTitleRes(PageType.FOTO)));
            StartScreen.tap(activity, activity.getString(R.string.fotos));
        }
        StartScreen.awaitScreen(activity, UIS_Photoselection.class);
        selectCameraPhotos(activity);
    }

    /**
     * In the photo selection that shows, all photos of the camera folder.
     */
    static void selectCameraPhotos(ActivityCeweFotowelt activity) throws InterruptedException {
        // The same folder walk as in the photo tests; "Select all" then chooses every photo of the
        // Camera folder.
        StartScreen.touch(activity, "Files");
        StartScreen.touch(activity, Environment.getExternalStorageDirectory().getName());
        StartScreen.touch(activity, "DCIM");
        StartScreen.touch(activity, "Camera");
        StartScreen.tap(activity, "Select all");
    }

    /**
     * Waits until a shown text holds the part.
     */
    static void awaitTextPart(ActivityCeweFotowelt activity, String text) throws InterruptedException {
        // The deadline is wall-clock time, while each idle turn moves the looper on by 20 ms.
        long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS;
        // The texts are joined as a list string with ", " between entries, so a part that holds ",
        // " can match across two texts.
        while (!StartScreen.visibleTexts(activity.getWindow().getDecorView()).toString().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("\"" + text + "\" is not shown: " + StartScreen.visibleTexts(activity.getWindow().getDecorView()));
            }
            idle(1);
        }
    }

    /**
     * Taps the text in the topmost window that shows it (a dialog of its own, or the activity),
     * waiting for it up to {@link StartScreen#TIMEOUT_MS}.
     */
    static void tapInWindows(String text) throws InterruptedException {
        // Window roots are scanned from the last registered to the first, taken as topmost. Each
        // round collects the shown texts afresh for the failure message.
        long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS;
        List<String> shown = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
            shown.clear();
            for (int i = roots.length - 1; i >= 0; i--) {
                View root = WindowManagerGlobal.getInstance().getRootView(roots[i]);
                shown.addAll(StartScreen.visibleTexts(root));
                View view = findText(root, text);
                if (view != null) {
                    // Climbs to the nearest ancestor that has a click listener, or to a row
                    // directly inside an AdapterView, and stops where the parent is no longer a
                    // View.
                    while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    // Rows of a list are clicked through the AdapterView with their position and
                    // id, so that its item-click listener runs.
                    if (view.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    } else {
                        view.performClick();
                    }
                    // 25 turns give the click about 500 ms of looper time to take effect.
                    idle(25);
                    return;
                }
            }
            idle(1);
        }
        // On timeout the message lists the texts of every window from the last round.
        throw new AssertionError("\"" + text + "\" is not shown: " + shown);
    }

    /**
     * Depth-first, first match in child order. Only a shown TextView counts, and contentEquals
     * compares its CharSequence, for example a spanned text, with the plain string.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each turn moves the paused main looper 20 ms on and also sleeps 20 ms of real time.
     */
    static void idle(int turns) throws InterruptedException {
        for (int i = 0; i < turns; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first, the view itself first; returns null when no view of the type is found.
     */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sends down, one move and up at the view's centre in its own coordinates, 50 ms apart,
     * straight to the view and not through the window.
     */
    static void drag(View view, float dx, float dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
