/*
 * Drives the poster editor, reached from the start screen's wall-art page, with the shipped
 * product data. It checks the new page's two areas and waits until the layouts bar shows layouts.
 * Then it puts a generated photo into the empty image area, styles and types a text into the text
 * area, and drags a two-photo layout onto the page. putRunPhoto is also called from
 * StartScreenEditorTest: it writes a PNG into the project's data source and hands the engine a
 * picture-flavoured object that points at it. shownLayouts counts the visible layout views for the
 * wait loop.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewLayout;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editors of the start screen's products with the shipped product data (layouts, articles).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenEditorsTest {
    /**
     * Article id in the shipped article data; its readable print size is the label tapped to
     * choose the poster.
     */
    private static final int POSTER_ARTICLE = 3101;

    @Test
    public void aPosterPageOffersLayoutsAndTakesAPhotoAndATextInItsAreas() throws Exception {
        StartScreen.Started started = StartScreen.start();
        ArticleProvider articles = AbsApplicationCewe.getCeweResources(started.activity).getArticleProvider();
        StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(PageType.WALL_ART)));
        StartScreen.tap(started.activity, started.activity.getString(R.string.pl_product_premium_poster));
        StartScreen.tap(started.activity, UtilProductInfo.getReadablePrintSize(POSTER_ARTICLE, articles));
        UIS_EditorPoster editor = StartScreen.awaitScreen(started.activity, UIS_EditorPoster.class);

        AbsPrjEngineCtrl<?> engine = editor.getPrjEngineCtrl();
        List<Area> areas = engine.getData().getGroup(GroupId.Page0).getSortedAreas();
        // The new page must hold exactly two areas, because the text area and image area are
        // picked below as "one and the other" of these two.
        assertEquals("areas of the new page: " + areas, 2, areas.size());

        // the layouts bar offers the layouts with the page's number of photos
        ViewBarDnD bar = StartScreen.openBar(started.activity, started.activity.getString(AbsBarController.TT_Layouts.getTitleResId()), AbsBarController.TT_Layouts.class);
        // The bar fills its views over time, so each round moves both the paused looper and real
        // time on by 20 ms. The rounds stop once two layouts show or TIMEOUT_MS has passed, and
        // the assert below fails on a timeout.
        long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS;
        while (shownLayouts(started.activity.getWindow().getDecorView()) < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(shownLayouts(started.activity.getWindow().getDecorView()) >= 2);

        // Fails unless the engine reports that the photo was placed in an empty image area.
        assertTrue(putRunPhoto(editor.getProject().getData(), engine));

        // the first style of the text bar, dropped onto the page's text area
        Area text = areas.get(0).getType() == AreaType.Html ? areas.get(0) : areas.get(1);
        // Marking the text area first makes it the area setContent applies the first plain text
        // style to.
        engine.getEngineEdit().mark(text.getId());
        assertTrue(engine.setContent(AdapterTextboxes.createPlain(editor).getItem(0)));

        // a text typed into the text area (the text editor of its menu bar)
        editor.select(text.getId());
        // Selecting the text area opens the text editor as an alert dialog, and its view is the
        // EditText that takes the text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Summer");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so the area's markup is updated before the checks
        // read it.
        shadowOf(Looper.getMainLooper()).idle();

        // The image area is whichever of the two areas is not the text area.
        Area image = areas.get(0) == text ? areas.get(1) : areas.get(0);
        assertEquals("run-photo.png", image.getAbstraction(AreaImage.class).getImage().getLastSegment());
        // The markup is the failure message; the style set above leaves its black colour in it.
        assertTrue(text.getAbstraction(AreaHtml.class).getMarkup(), text.getAbstraction(AreaHtml.class).getMarkup().contains("color:#000000"));
        assertEquals("Summer", HtmlTextEditorPPM.editHTML(text.getAbstraction(AreaHtml.class)).getText());
        // the page as the editor draws it (the engine renders in the background between draws)
        for (int i = 0; i < 5; i++) {
            // Each round overwrites the same file, so the last of the five screenshots holds the
            // latest rendering after about a second of waits.
            StartScreen.screenshot(engine.getView(started.activity), new File("target/editors-poster.png"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }

        // the bar's filter button lists the layouts of every photo count: a two-photo one dragged onto the page
        StartScreen.touch(started.activity, bar.getFilterButton());
        // two stays -1 until an item with id photo2_only appears. Each outer round scans every
        // adapter item, keeping the matching index, then runs the looper one step, until a match
        // is found or TIMEOUT_MS passes.
        int two = -1;
        for (long end2 = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; two < 0 && System.currentTimeMillis() < end2; StartScreen.runLooper(1)) {
            for (int i = 0; i < bar.getAdapter().getCount(); i++) {
                two = "photo2_only".equals(((Template) bar.getAdapter().getItem(i)).getId()) ? i : two;
            }
        }
        assertTrue(two >= 0);
        View page = engine.getView(started.activity);
        int[] to = new int[2];
        page.getLocationInWindow(to);
        // Drops item two at the page's centre in window coordinates: for example, a page at (0,
        // 200) that is 400×500 px gives (200, 450).
        StartScreen.drag(started.activity, bar, two, to[0] + page.getWidth() / 2f, to[1] + page.getHeight() / 2f);
        // The dropped layout leaves the page with two image areas.
        assertEquals(2, engine.getData().getGroup(GroupId.Page0).getSortedAreas().stream().filter(a -> a.getType() == AreaType.Image).count());
    }

    /**
     * Puts a photo made for the run ("run-photo.png") into the page's empty photo area, as the photo
     * bar hands it on.
     */
    static boolean putRunPhoto(DataSource data, AbsPrjEngineCtrl<?> engine) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 60×40 bitmap filled blue and encoded as PNG; PNG is lossless, so the quality argument
        // has no effect.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The result of the write is checked before any object refers to the path.
        DS.write(data, Path.create("run-photo.png"), png.toByteArray()).assertOk();
        // The DTO holds only an id that points at "run-photo.png" in the same data source.
        DTO dto = DTOBuilder.define(data.getId()).put(DTId.class, new DTId(Id.create(data.getId(), "run-photo.png"))).create();
        // The engine takes it as a dropped picture, limited to image areas, and the boolean it
        // returns is passed on.
        return engine.setContentIntoEmptyArea(new IProjectEditEngine.VirtualDataObjectWithType(dto,
                DnDTransferableImage.PICTURE_FLAVOR), new SelectionFilterArea(AreaType.Image));
    }

    /**
     * Counts shown ViewLayout views depth-first across the whole tree. For a view that is not a
     * group, the instanceof test ends the loop before any child is read.
     */
    private static int shownLayouts(View view) {
        int count = view instanceof ViewLayout && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += shownLayouts(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }
}
