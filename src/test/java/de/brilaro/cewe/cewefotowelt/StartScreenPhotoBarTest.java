package de.brilaro.cewe.cewefotowelt;

import android.Manifest;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.internal.ImplUtil;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editors' photo bar: the local sources show, a swipe scrolls its strip, and a tap on a photo
 * of a folder places it in the empty image area that opened the bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
// wide enough that the bar shows both folders of the storage and the folder's photos at once
@Config(qualifiers = "w900dp-h600dp-xxhdpi")
public class StartScreenPhotoBarTest {
    /**
     * A poster of the shipped product data, whose page has an image area.
     */
    private static final int POSTER_ARTICLE = 3101;

    @Test
    public void aTappedPhotoOfThePhotoBarLandsOnThePage() throws Exception {
        StartScreenPhotosTest.writePhotos();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StartScreen.Started started = StartScreen.start();
        ActivityCeweFotowelt activity = started.activity;
        ArticleProvider articles = AbsApplicationCewe.getCeweResources(activity).getArticleProvider();
        StartScreen.tap(activity, activity.getString(ViewFull_MainStart.getTitleRes(PageType.WALL_ART)));
        StartScreen.tap(activity, activity.getString(R.string.pl_product_premium_poster));
        StartScreen.tap(activity, UtilProductInfo.getReadablePrintSize(POSTER_ARTICLE, articles));
        UIS_EditorPoster editor = StartScreen.awaitScreen(activity, UIS_EditorPoster.class);
        // the page takes the shipped layout of two photos
        Template two = DS.read(AbsApplicationCewe.getCeweResources(activity).getResources(), Path.create("cw", "layouts", "photo2_only"),
                in -> Result.<Template, DSErr>ok(ImplUtil.unmarshall(in, Template.class))).get();
        assertTrue(editor.getPrjEngineCtrl().setContent(two));
        List<Area> images = editor.getPrjEngineCtrl().getData().getGroup(GroupId.Page0).getSortedAreas().stream()
                .filter(area -> area.getType() == AreaType.Image).collect(Collectors.toList());
        // a touch on the page's second empty photo area closes the photo bar that the editor opens with, a second selects the area,
        // a third shows its menu bar, and a fourth (the bar showing) opens the photo bar again, whose photo then fills that area
        float[] second = StartScreenBookEditorTest.centre(editor.getPrjEngineCtrl(), images.get(1));
        for (int i = 0; i < 4; i++) {
            StartScreenBookEditorTest.press(activity, second, second, false);
        }
        // closed unused (the tool bar's "Photos" touched again), the bar leaves the area unmarked; three touches open it from there again
        StartScreen.touch(activity, "Photos");
        assertNull(editor.getPrjEngineCtrl().getEngineEdit().getObjMarked());
        for (int i = 0; i < 3; i++) {
            StartScreenBookEditorTest.press(activity, second, second, false);
        }
        StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/start-screen-photo-bar-opened.png"));
        assertNotNull(StartScreen.findShown(activity.getWindow().getDecorView(), "Files"));

        StartScreen.touch(activity, "Files");
        StartScreen.touch(activity, Environment.getExternalStorageDirectory().getName());
        StartScreen.touch(activity, "DCIM");
        StartScreen.touch(activity, "Camera");
        List<View> photos = StartScreenPhotosTest.shownPhotos(activity.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(4, photos.size());
        // a sideways swipe on the strip beside the photos (none pressed) drags nothing and scrolls the photos along
        View strip = (View) photos.get(0).getParent().getParent();
        int[] at = new int[2];
        photos.get(0).getLocationInWindow(at);
        int photoX = at[0];
        strip.getLocationInWindow(at);
        float x = at[0] + 700, y = at[1] + strip.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            StartScreen.runLooper(2);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - 60 * i, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - 600, y, 0));
        StartScreen.runLooper(StartScreen.SETTLED);
        photos.get(0).getLocationInWindow(at);
        assertTrue(photoX + " -> " + at[0], at[0] < photoX);
        StartScreen.touch(activity, photos.get(0));
        for (int frame = 0; frame < 3; frame++) {
            StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/start-screen-photo-bar.png"));
            StartScreen.runLooper(StartScreen.SETTLED);
        }

        // the touched area takes the photo, the first stays empty
        assertTrue(images.get(0).getAbstraction(AreaImage.class).isEmpty());
        String photo = images.get(1).getAbstraction(AreaImage.class).getImage().toString();
        assertTrue(photo, photo.startsWith("local-fs:" + new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo")));
    }
}
