/*
 * Drives the running app through a photo book's editor and checks its layouts bar. It builds a
 * book from four generated PNG photos in the plain design style, opens the book in the editor on
 * its first double page, then opens the layouts bar and drags a captioned layout onto the left
 * page. Next it narrows the bar to two-photo layouts and breaks the style file to check that the
 * bar still finishes loading. Each stage waits by stepping the paused main looper until its
 * condition holds or StartScreen.TIMEOUT_MS passes, then asserts that condition. Private editor
 * members are reached by reflection to get the layout filter and its loader thread.
 */
package de.brilaro.cewe.cewefotowelt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutCtl;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import std.datasource.DS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The book editor's layouts bar offers the shipped layouts in a book of the plain design style (its choice names no
 * collection, so it loads the default one), and a page
 * takes the one the user picks (the app starts once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenBookLayoutsTest {
    @Test
    public void theLayoutsBarOffersTheShippedLayoutsAndAPageTakesOne() throws Exception {
        StartScreen.Started started = StartScreen.start();
        UIController ui = UIController.getInstance(started.activity);
        CWProjectBook book = ui.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                .create(CWProjectBook.class, "Layouts", DTProjectStatus.ProjectStatus.Normal).get();
        List<Id> photos = new ArrayList<>();
        // Each photo is 60×80 and filled with a different hue (i * 90 gives 0, 90, 180 and 270
        // degrees), so the photos can be told apart. Each is written into the book's own data and
        // its Id is added in the same order, so photos.get(2) is the third photo (hue 180).
        for (int i = 0; i < 4; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.HSVToColor(new float[]{i * 90, 1, 1}));
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            DS.write(book.getData(), Path.create("photo" + i + ".png"), png.toByteArray()).assertOk();
            photos.add(Id.create(book.getData().getId(), "photo" + i + ".png"));
        }
        // The autogenerator places the stored photos using article 1001, a page claim of 26 and
        // the "plain" design style looked up from the DLC manager.
        book.autoGenerateProduct(new CWProjectBook.AutoGeneratorParams().setIdArticle(1001).setPageClaim(26).setUsersPhotos(photos)
                .setDesignStyle(AbsApplicationCewe.getCeweResources(started.activity).getDlcManager().getDesignStyle("plain")));
        book.save(CWProject.SafeKind.User).assertOk();
        UIStates.setGoingForward(ui, () -> new UIS_EditorPhotobook(ui, "", book, false));
        UIS_EditorPhotobook editor = StartScreen.awaitScreen(started.activity, UIS_EditorPhotobook.class);
        PrjEngineCtrlPhotobook engine = editor.getPrjEngineCtrl();
        // Going to DoublePage1 first means the drop target and every later area check refer to the
        // same double page.
        engine.gotoPrjGrpId(GroupId.DoublePage1, true);

        ViewBarDnD bar = StartScreen.openBar(started.activity, started.activity.getString(R.string.pb_button_layouts), AbsBarController.TT_Layouts.class);
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/book-layouts-bar.png"));
        int layout = -1;
        // The loop keeps the last index whose template id matches, and layout stays -1 when none
        // does, which the following assertion turns into a failure.
        for (int i = 0; i < bar.getAdapter().getCount(); i++) {
            if ("photo1_caption".equals(((Template) bar.getAdapter().getItem(i)).getId())) {
                layout = i;
            }
        }
        assertTrue(layout >= 0);

        // the user presses the shipped layout with a caption in the bar and drags it onto the left page
        View page = engine.getView(started.activity);
        int[] to = new int[2];
        page.getLocationInWindow(to);
        // A quarter of the page width and half its height is the middle of the left half of the
        // shown double page. The page's window offset is added because the drag takes window
        // coordinates.
        StartScreen.drag(started.activity, bar, layout, to[0] + page.getWidth() / 4f, to[1] + page.getHeight() / 2f);
        // The loop polls until the dropped layout has added an Html area or the timeout passes.
        // The assertion after it repeats the test so that a timeout fails.
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end
                && engine.getData().getGroup(GroupId.DoublePage1).getSortedAreas().stream().noneMatch(a -> a.getType() == AreaType.Html); ) {
            StartScreen.runLooper(1);
        }
        assertTrue(engine.getData().getGroup(GroupId.DoublePage1).getSortedAreas().stream().anyMatch(a -> a.getType() == AreaType.Html));
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/book-layout-dropped.png"));
        // the right page (behind the bleed and the left page) keeps its photo
        assertTrue(engine.getData().getGroup(GroupId.DoublePage1).getSortedAreas().stream()
                .anyMatch(a -> a.hasAbstraction(AreaImage.class) && photos.get(2).equals(a.getAbstraction(AreaImage.class).getImage())));

        // a photo count chosen in the filter, its style kept, leaves the bar only the layouts with that many photos
        Field bars = UIS_Editor.class.getDeclaredField("mDnDBarController");
        bars.setAccessible(true);
        Method layoutCtl = AbsBarController.class.getDeclaredMethod("getLayoutCtl");
        layoutCtl.setAccessible(true);
        LayoutCtl ctl = (LayoutCtl) layoutCtl.invoke(bars.get(editor));
        // This passes the current style back unchanged and sets the photo count to 2.
        ctl.setCurrent(ctl.getCurrent(), 2);
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end && !twoPhotosEach(bar); ) {
            StartScreen.runLooper(1);
        }
        assertTrue(twoPhotosEach(bar));

        // with the book's style unreadable (a damaged download) a page change keeps the filter, and the bar leaves its loading state
        DS.write(AbsApplicationCewe.getCeweResources(started.activity).getResources(), Path.create("dlc", "design_style", "plain", "style.xml"),
                "<broken".getBytes(StandardCharsets.UTF_8)).assertOk();
        // The page change makes the filter reload its layouts on its loader thread, which now
        // reads the broken style file.
        engine.gotoPrjGrpId(GroupId.getDoublePage(2), true);
        // Joining the loader thread and then running the looper lets the results it posted reach
        // the bar before its visibility is checked.
        Field loader = LayoutCtl.class.getDeclaredField("loader");
        loader.setAccessible(true);
        ((Thread) loader.get(ctl)).join(StartScreen.TIMEOUT_MS);
        StartScreen.runLooper(10);
        // A visible scroll list shows that the bar left its loading state despite the unreadable
        // style.
        assertEquals(View.VISIBLE, bar.getScrollList().getVisibility());
    }

    /**
     * This returns true only when the bar lists at least one layout and every listed layout has
     * exactly two image areas. An empty bar counts as false, so the polling loop keeps waiting
     * instead of passing on an empty list.
     */
    private static boolean twoPhotosEach(ViewBarDnD bar) {
        for (int i = 0; i < bar.getAdapter().getCount(); i++) {
            if (((Template) bar.getAdapter().getItem(i)).getLayout().getImageAreas().size() != 2) {
                return false;
            }
        }
        return bar.getAdapter().getCount() > 0;
    }
}
