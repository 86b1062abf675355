package de.brilaro.cewe.cewefotowelt;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.ViewMenuBar;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.resources.internal.ImplUtil;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTools;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.core.lang.RefFloat;
import de.brilaro.wdg.android.AndroidGraphics;
import com.brilaro.wdg.RectF;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book editor's edits on a book of photos made for the run, which the project keeps when it is
 * saved and opened again (the app starts once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenBookEditorTest {
    @Test
    public void pagesLayoutsPhotosTextsAndBackgroundsOfABookAreEditedAndKept() throws Exception {
        StartScreen.Started started = StartScreen.start();
        UIController ui = UIController.getInstance(started.activity);
        CWProjectBook book = ui.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                .create(CWProjectBook.class, "Holiday", DTProjectStatus.ProjectStatus.Normal).get();
        List<Id> photos = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap photo = Bitmap.createBitmap(i == 1 ? 80 : 60, i == 1 ? 60 : 80, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.HSVToColor(new float[]{i * 90, 1, 1}));
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            DS.write(book.getData(), Path.create("photo" + i + ".png"), png.toByteArray()).assertOk();
            photos.add(Id.create(book.getData().getId(), "photo" + i + ".png"));
        }
        DesignStyleV2 style = AbsApplicationCewe.getCeweResources(started.activity).getDlcManager().getDesignStyle("plain");
        book.autoGenerateProduct(new CWProjectBook.AutoGeneratorParams().setIdArticle(1001).setPageClaim(26).setUsersPhotos(photos)
                .setDesignStyle(style));
        book.save(CWProject.SafeKind.User).assertOk();
        // the style names a background (as a style of the design server does), the photo 0: the background bar offers it
        String xml = new String(StartScreenBookEditorTest.class.getResourceAsStream("/de/brilaro/cewe/resources/dlc/design_style/plain/style.xml").readAllBytes(), StandardCharsets.UTF_8);
        WIZDataSource resources = AbsApplicationCewe.getCeweResources(started.activity).getResources();
        DS.write(resources, Path.create("dlc", "design_style", "plain", "style.xml"), xml.replace("<ruleset>", "<ruleset><background>holiday</background>")
                .getBytes(StandardCharsets.UTF_8)).assertOk();
        DS.write(resources, Path.create("backgrounds", "holiday"), DS.read(book.getData(), Path.create("photo0.png"),
                in -> Result.<byte[], DSErr>ok(in.readAllBytes())).get()).assertOk();
        Field errFixed = SM.get().getClass().getDeclaredField("mErrFixedListeners");
        errFixed.setAccessible(true);
        int listeners = ((List<?>) errFixed.get(SM.get())).size();
        UIStates.setGoingForward(ui, () -> new UIS_EditorPhotobook(ui, "", book, false));
        UIS_EditorPhotobook editor = StartScreen.awaitScreen(started.activity, UIS_EditorPhotobook.class);
        PrjEngineCtrlPhotobook engine = editor.getPrjEngineCtrl();

        // a long press on the second double page's first photo, moved onto its second and released there, swaps the two;
        // a long press released where it began, and a swipe after it, change nothing and throw nothing
        engine.gotoPrjGrpId(GroupId.DoublePage1, true);
        StartScreen.runLooper(10);
        Template two = DS.read(AbsApplicationCewe.getCeweResources(started.activity).getResources(), Path.create("cw", "layouts", "photo2_only"),
                in -> Result.<Template, DSErr>ok(ImplUtil.unmarshall(in, Template.class))).get();
        assertTrue(engine.setContent(two, ViewDragTargets.DropSection.APPLY_TO_LEFT_PAGE));
        List<Area> pair = new ArrayList<>();
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end && pair.size() < 3; StartScreen.runLooper(1)) {
            pair = engine.getData().getGroup(GroupId.DoublePage1).filterAreasBySubGroupId(sub -> sub == SubGroupId.USER());
            pair.removeIf(area -> !area.hasAbstraction(AreaImage.class));
        }
        DTO red = DTOBuilder.define(book.getData().getId()).put(DTId.class, new DTId(photos.get(0))).create();
        assertTrue(engine.setContentIntoEmptyArea(new IProjectEditEngine.VirtualDataObjectWithType(red, DnDTransferableImage.PICTURE_FLAVOR),
                new SelectionFilterArea(AreaType.Image)));
        StartScreen.runLooper(10);
        // the left page's two photo areas (the right page keeps photo 2)
        pair.removeIf(area -> photos.get(2).equals(area.getAbstraction(AreaImage.class).getImage()));
        Id first = pair.get(0).getAbstraction(AreaImage.class).getImage(), second = pair.get(1).getAbstraction(AreaImage.class).getImage();
        float[] a = centre(engine, pair.get(0)), b = centre(engine, pair.get(1));
        // a first touch closes the photo bar that the editor opens with
        press(started.activity, a, a, false);
        press(started.activity, a, b, true);
        StartScreen.screenshot(engine.getView(started.activity), new File("target/screenshots/book-swapped.png"));
        assertEquals(Arrays.asList(second, first), Arrays.asList(pair.get(0).getAbstraction(AreaImage.class).getImage(),
                pair.get(1).getAbstraction(AreaImage.class).getImage()));
        // each swapped photo covers its new area (photo 1 is landscape, the others portrait): its colour at the area's corners
        Bitmap swapped = BitmapFactory.decodeFile("target/screenshots/book-swapped.png");
        float[] onView = new float[9];
        engine.getViewMatrix().getValues(onView);
        for (Area area : pair) {
            int colour = Color.HSVToColor(new float[]{photos.indexOf(area.getAbstraction(AreaImage.class).getImage()) * 90, 1, 1});
            for (float[] corner : new float[][]{{0.02f, 0.02f}, {0.98f, 0.02f}, {0.02f, 0.98f}, {0.98f, 0.98f}}) {
                assertEquals(colour, swapped.getPixel((int) (onView[2] + onView[0] * (area.getLeft() + corner[0] * area.getWidth())),
                        (int) (onView[5] + onView[0] * (area.getTop() + corner[1] * area.getHeight()))));
            }
        }
        // a tap selects the photo and shows its menu bar, which (vertical in portrait) stands at the window's right edge and leaves
        // the page's middle free: a tap on the middle of the right page's photo selects that photo
        press(started.activity, a, a, false);
        engine.trySwitchToNextSubgroup(false, false);
        StartScreen.runLooper(20);
        Area right = engine.getData().getGroup(GroupId.DoublePage1).getSortedAreas().stream().filter(area -> area.hasAbstraction(AreaImage.class)
                && photos.get(2).equals(area.getAbstraction(AreaImage.class).getImage())).findFirst().get();
        float[] middle = centre(engine, right);
        ViewMenuBar menu = StartScreenBookEffectsTest.views(started.activity.getWindow().getDecorView(), ViewMenuBar.class, new ArrayList<>())
                .stream().filter(ViewMenuBar::isShowing).findFirst().get();
        int[] menuAt = new int[2];
        menu.getLocationInWindow(menuAt);
        assertTrue(menuAt[0] > middle[0]);
        press(started.activity, middle, middle, false);
        assertEquals(right.getId(), engine.getSelArea().getId());
        engine.trySwitchToPrevSubgroup(false, false);
        StartScreen.runLooper(20);
        press(started.activity, a, a, true);
        press(started.activity, a, b, false);
        assertEquals(second, pair.get(0).getAbstraction(AreaImage.class).getImage());
        // after Undo and after Redo the engines work on the shown document: a drag on the photo selected by a tap moves its picture
        float[] was = new float[9], now = new float[9];
        engine.undo();
        for (int step = 0; step < 2; step++) {
            if (step == 0) engine.redo(); else engine.undo();
            press(started.activity, a, a, false);
            AreaImage selected = engine.getSelArea().getAbstraction(AreaImage.class);
            selected.getImageMatrix(was);
            press(started.activity, a, new float[]{a[0] - 150, a[1]}, false);
            selected.getImageMatrix(now);
            assertFalse(Arrays.toString(now), Arrays.equals(was, now));
        }

        // a page step more, and undone
        int groups = engine.getData().getGroups().size();
        engine.addPages();
        assertEquals(groups + 1, engine.getData().getGroups().size());
        engine.undo();
        assertEquals(groups, engine.getData().getGroups().size());

        // a tap on the "+pages" button (on the last double page's right side, the inside of the back cover) adds a page step:
        // the button has its size once the editor's tools are drawn (the host draws no frames: the screenshot draws them)
        engine.gotoPrjGrpId(GroupId.getDoublePage(groups - 2), true);
        StartScreen.runLooper(10);
        engine.trySwitchToNextSubgroup(false, false);
        StartScreen.runLooper(20);
        View tools = StartScreenBookEffectsTest.views(started.activity.getWindow().getDecorView(), ViewTools.class, new ArrayList<>()).get(0);
        StartScreen.screenshot(tools, new File("target/screenshots/book-pages-button.png"));
        Rect addPages = ((PTE_CewePhotobook.PageButtons) engine.getEngineEdit()).getViewHitRectBtnAddPages();
        float[] shown = new float[9];
        engine.getViewMatrix().getValues(shown);
        int[] toolsAt = new int[2];
        tools.getLocationInWindow(toolsAt);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            started.activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    toolsAt[0] + shown[2] + addPages.exactCenterX(), toolsAt[1] + shown[5] + addPages.exactCenterY(), 0));
            StartScreen.runLooper(action == MotionEvent.ACTION_DOWN ? 3 : 25);
        }
        assertEquals(groups + 1, engine.getData().getGroups().size());
        engine.removePages();
        engine.trySwitchToPrevSubgroup(false, false);

        // the second double page (photos 1 and 2) moves behind the third (photo 3)...
        engine.movePrjGrp(GroupId.DoublePage1, GroupId.getDoublePage(2));
        assertEquals(photos.get(3), photoOf(engine.getData(), GroupId.DoublePage1));
        // and is removed: the pages after it close the gap, the book keeps its page count
        engine.removePrjGrp(GroupId.getDoublePage(2));
        assertEquals(groups, engine.getData().getGroups().size());
        assertTrue(engine.getData().getGroup(GroupId.getDoublePage(2)).getSortedAreas().isEmpty());

        // a text of the design style's text bar dropped onto the middle of an empty page on view lands there
        GroupId empty = GroupId.getDoublePage(5);
        engine.gotoPrjGrpId(empty, true);
        StartScreen.runLooper(10);
        View view = engine.getView(started.activity);
        StartScreen.touch(started.activity, view);
        Text text = style.getOrientation(OrientationEnum.PORTRAIT).getEffectiveRuleset().getTexts().getTexts().get(0);
        assertTrue(engine.setContent(text));
        assertEquals(1, texts(engine.getData(), empty));
        float[] matrix = new float[9];
        engine.getViewMatrix().getValues(matrix);
        Area added = engine.getData().getGroup(empty).getSortedAreas().stream().filter(area -> area.getType() == AreaType.Html).findFirst().get();
        assertEquals((view.getWidth() / 2f - matrix[2]) / matrix[0], added.getLeft() + added.getWidth() / 2, 1);
        assertEquals((view.getHeight() / 2f - matrix[5]) / matrix[0], added.getTop() + added.getHeight() / 2, 1);
        editor.select(added.getId());
        StartScreen.runLooper(10);
        // a text typed into it: the box, wider than 1024 px on the screen, is drawn from its high-resolution render, and keeps its text draw after draw
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Long summer days by the lake");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 5; i++) {
            StartScreen.screenshot(view, new File("target/screenshots/book-text.png"));
            StartScreen.runLooper(10);
        }
        Bitmap shownText = BitmapFactory.decodeFile("target/screenshots/book-text.png");
        int[] pixels = new int[shownText.getWidth() * shownText.getHeight()];
        shownText.getPixels(pixels, 0, shownText.getWidth(), 0, 0, shownText.getWidth(), shownText.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.BLACK));
        // the text, half as wide, moved with its middle near the middle of the double page's left half snaps onto it (the cut
        // starts past 0)
        RectF cut = engine.getData().getGroup(empty).filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL)).get(0).getInset().asRectF();
        float half = (cut.left + cut.centerX()) / 2, width = added.getWidth();
        added.setWidth(width / 2);
        RefFloat x = new RefFloat(half - width / 4 + 2), y = new RefFloat(added.getTop());
        new SnapController(engine.getData(), AndroidGraphics.getInstance()).moveToSnap(empty, 1, added, x, y);
        added.setWidth(width);
        assertEquals(half - width / 4, x.get(), 0.01f);

        // a shipped layout on the empty page's right side, and a photo of the photo bar into its area
        Template layout = DS.read(AbsApplicationCewe.getCeweResources(started.activity).getResources(), Path.create("cw", "layouts", "photo1_only"),
                in -> Result.<Template, DSErr>ok(ImplUtil.unmarshall(in, Template.class))).get();
        assertTrue(engine.setContent(layout, ViewDragTargets.DropSection.APPLY_TO_RIGHT_PAGE));
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end
                && engine.getData().getGroup(empty).filterAreasBySubGroupId(sub -> sub == SubGroupId.USER()).size() < 2; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        DTO photo = DTOBuilder.define(book.getData().getId()).put(DTId.class, new DTId(photos.get(1))).create();
        assertTrue(engine.setContentIntoEmptyArea(new IProjectEditEngine.VirtualDataObjectWithType(photo, DnDTransferableImage.PICTURE_FLAVOR),
                new SelectionFilterArea(AreaType.Image)));
        assertEquals(photos.get(1), photoOf(engine.getData(), empty));

        // a background of the background bar dragged onto the overlay's "Left page" target (the double page's sides both hold photos,
        // so the overlay offers left page, double page, all pages and right page in two rows)
        engine.gotoPrjGrpId(GroupId.DoublePage1, true);
        StartScreen.runLooper(10);
        ViewBarDnD bar = StartScreen.openBar(started.activity, started.activity.getString(AbsBarController.TT_Backgrounds.getTitleResId()), AbsBarController.TT_Backgrounds.class);
        int background = 0;
        while (!(bar.getAdapter().getItem(background) instanceof AdapterBackgrounds.BackgroundImage)) {
            background++;
        }
        // the editor adds the layouts' overlay first, then the backgrounds'
        ViewDragTargets targets = StartScreenBookEffectsTest.views(started.activity.getWindow().getDecorView(), ViewDragTargets.class, new ArrayList<>()).get(1);
        int[] at = new int[2];
        targets.getLocationInWindow(at);
        float size = 128 * started.activity.getResources().getDisplayMetrics().density;
        StartScreen.drag(started.activity, bar, background, at[0] + targets.getWidth() / 2f - size / 2, at[1] + targets.getHeight() / 2f - size / 2);
        StartScreen.screenshot(targets, new File("target/screenshots/book-background-targets.png"));
        assertEquals(Id.create("cw", "backgrounds", "holiday"), engine.getData().getArea("page_production_background_left_DoublePage1")
                .getAbstraction(AreaProductionBackground.class).getBackground());
        assertFalse(engine.getData().hasArea("page_production_background_right_DoublePage1"));
        StartScreen.runLooper(50);
        StartScreen.screenshot(engine.getView(started.activity), new File("target/screenshots/book-background.png"));
        // the bar's black colour tile dragged onto the overlay's "Right page" target shows on that page (and is kept, below)
        int black = 0;
        while (!(bar.getAdapter().getItem(black) instanceof AdapterBackgrounds.BackgroundColor)
                || ((AdapterBackgrounds.BackgroundColor) bar.getAdapter().getItem(black)).getColor().getColor() != Color.BLACK) {
            black++;
        }
        StartScreen.drag(started.activity, bar, black, at[0] + targets.getWidth() / 2f + size / 2, at[1] + targets.getHeight() / 2f + size / 2);
        engine.trySwitchToNextSubgroup(false, false);
        StartScreen.runLooper(50);
        StartScreen.screenshot(engine.getView(started.activity), new File("target/screenshots/book-background-colour.png"));

        // leaving the editor saves the book; it opens again from the workspace with the edits
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; ui.getCurrentUIS() == editor && System.currentTimeMillis() < end; ) {
            if (!ui.isExecutingStateSwitch()) {
                editor.dispatchBackButtonClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // the editor's render engines, gone with it (the storyboard's on a thread of its own), no longer hear of fixed errors
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end
                && ((List<?>) errFixed.get(SM.get())).size() != listeners; ) {
            StartScreen.runLooper(1);
        }
        assertEquals(listeners, ((List<?>) errFixed.get(SM.get())).size());
        ProjectDocumentBook kept = ((CWProjectBook) ui.getCEWE().getModule(CWMWorkspace.class).getWorkspace().load(book.getId()).get()).getModel().get();
        assertEquals(photos.get(3), photoOf(kept, GroupId.DoublePage1));
        assertEquals(1, texts(kept, empty));
        assertEquals(photos.get(1), photoOf(kept, empty));
        assertEquals(Id.create("cw", "backgrounds", "holiday"), kept.getArea("page_production_background_left_DoublePage1").getAbstraction(AreaProductionBackground.class).getBackground());
        Id keptColour = kept.getArea("page_production_background_right_DoublePage1").getAbstraction(AreaProductionBackground.class).getBackground();
        assertEquals(Color.BLACK, DS.read(book.getDSPool(), keptColour, in -> Result.<Bitmap, DSErr>ok(BitmapFactory.decodeStream(in))).get().getPixel(0, 0));
    }

    /**
     * @return the area's middle in the window
     */
    static float[] centre(AbsPrjEngineCtrl<?> engine, Area area) {
        float[] matrix = new float[9];
        engine.getViewMatrix().getValues(matrix);
        int[] at = new int[2];
        engine.getView(engine.getController().getContext()).getLocationInWindow(at);
        return new float[]{at[0] + matrix[2] + matrix[0] * (area.getLeft() + area.getWidth() / 2),
                at[1] + matrix[5] + matrix[4] * (area.getTop() + area.getHeight() / 2)};
    }

    /**
     * A finger down at the one point, held past the long press (or not), moved to the other in steps and lifted there.
     */
    static void press(ActivityCeweFotowelt activity, float[] from, float[] to, boolean hold) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        StartScreen.runLooper(hold ? ViewConfiguration.getLongPressTimeout() / 20 + 5 : 1);
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10, 0));
            StartScreen.runLooper(1);
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
        StartScreen.runLooper(StartScreen.SETTLED);
    }

    private static long texts(ProjectDocument doc, GroupId page) {
        return doc.getGroup(page).getSortedAreas().stream().filter(area -> area.getType() == AreaType.Html).count();
    }

    private static Id photoOf(ProjectDocument doc, GroupId page) {
        return doc.getGroup(page).filterAreasBySubGroupId(sub -> sub == SubGroupId.USER()).stream()
                .filter(area -> area.hasAbstraction(AreaImage.class)).findFirst().get().getAbstraction(AreaImage.class).getImage();
    }
}
