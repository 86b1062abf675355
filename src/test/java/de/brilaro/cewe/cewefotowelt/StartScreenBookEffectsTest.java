package de.brilaro.cewe.cewefotowelt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.GenericFrameLayout;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.ViewEffectsPreview;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.ppmconverter.ppm2mcf.UtilBorderKt;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.ViewImage;
import de.brilaro.android.views.colorpicker.ViewColorGrid;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import std.datasource.DS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book editor's effects, drawings and layouts on a book of photos made for the run (the app
 * starts once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenBookEffectsTest {
    // a drawing thread that fails leaves a touch waiting for it: the time limit ends the wait
    @Test(timeout = 300_000)
    public void effectsDrawingsAndLayoutsOfABook() throws Exception {
        StartScreen.Started started = StartScreen.start();
        UIController ui = UIController.getInstance(started.activity);
        CWProjectBook book = ui.getCEWE().getModule(CWMWorkspace.class).getWorkspace()
                .create(CWProjectBook.class, "Effects", DTProjectStatus.ProjectStatus.Normal).get();
        List<Id> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.HSVToColor(new float[]{i * 90, 1, 1}));
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            DS.write(book.getData(), Path.create("photo" + i + ".png"), png.toByteArray()).assertOk();
            photos.add(Id.create(book.getData().getId(), "photo" + i + ".png"));
        }
        book.autoGenerateProduct(new CWProjectBook.AutoGeneratorParams().setIdArticle(1001).setPageClaim(26).setUsersPhotos(photos)
                .setDesignStyle(AbsApplicationCewe.getCeweResources(started.activity).getDlcManager().getDesignStyle("plain")));
        book.save(CWProject.SafeKind.User).assertOk();
        UIStates.setGoingForward(ui, () -> new UIS_EditorPhotobook(ui, "", book, false));
        UIS_EditorPhotobook editor = StartScreen.awaitScreen(started.activity, UIS_EditorPhotobook.class);
        PrjEngineCtrlPhotobook engine = editor.getPrjEngineCtrl();

        // effects: sepia dragged from the effects bar onto a placed photo, then adjusted in the image menu bar's effect bar and applied
        engine.gotoPrjGrpId(GroupId.DoublePage1, true);
        Area photo = engine.getData().getGroup(GroupId.DoublePage1).filterAreasBySubGroupId(sub -> sub == SubGroupId.USER()).stream()
                .filter(area -> area.hasAbstraction(AreaImage.class)).findFirst().get();
        Area other = engine.getData().getGroup(GroupId.DoublePage1).getSortedAreas().stream()
                .filter(area -> area.hasAbstraction(AreaImage.class) && area != photo).findFirst().get();
        // the photo bar, open at the start, closes on the first touch; the photo (without effects) selected and its picture dragged a
        // little in its area shows no "After | Before" preview over the editor, and a tap on the right page's photo area selects it
        touchPage(started.activity, engine, photo, 0);
        editor.select(photo.getId());
        touchPage(started.activity, engine, photo, 20);
        engine.trySwitchToNextSubgroup(false, false);
        StartScreen.runLooper(20);
        touchPage(started.activity, engine, other, 0);
        assertTrue(views(started.activity.getWindow().getDecorView(), ViewEffectsPreview.class, new ArrayList<>()).stream().noneMatch(View::isShown)
                && other == engine.getSelArea());
        engine.trySwitchToPrevSubgroup(false, false);
        StartScreen.runLooper(20);
        ViewBarDnD bar = StartScreen.openBar(started.activity, started.activity.getString(R.string.pb_button_effects), AbsBarController.TT_Effects.class);
        int sepia = 0;
        while (!"sepia".equals(((AdapterEffects.Effect) bar.getAdapter().getItem(sepia)).getFilterId())) {
            sepia++;
        }
        View engineView = engine.getView(started.activity);
        int[] at = new int[2];
        engineView.getLocationInWindow(at);
        float[] matrix = new float[9];
        engine.getViewMatrix().getValues(matrix);
        StartScreen.drag(started.activity, bar, sepia, at[0] + matrix[2] + (photo.getLeft() + photo.getWidth() / 2) * matrix[0],
                at[1] + matrix[5] + (photo.getTop() + photo.getHeight() / 2) * matrix[0]);
        assertEquals("sepia", photo.getAbstraction(AreaImage.class).getImageEffects().get(0).filterId().get());
        editor.select(photo.getId());
        assertTrue(clickText(started.activity.getWindow().getDecorView(), started.activity.getString(R.string.dlg_adjust_effect)));
        StartScreen.awaitText(started.activity, started.activity.getString(R.string.pb_effect_sepia));
        // sepia has nothing to set: its settings view under the effect's name shows no words (no "filterId")
        List<GenericFrameLayout> settings = views(started.activity.getWindow().getDecorView(), GenericFrameLayout.class, new ArrayList<>());
        assertTrue(!settings.isEmpty() && views(settings.get(0), TextView.class, new ArrayList<>()).isEmpty());
        StartScreen.tap(started.activity, started.activity.getString(R.string.button_apply));
        assertEquals("sepia", photo.getAbstraction(AreaImage.class).getImageEffects().get(0).filterId().get());
        // the applied effect bar gives its place back to the photo's menu bar; opened again, it closes when another area is selected
        StartScreen.awaitText(started.activity, started.activity.getString(R.string.dlg_adjust_effect));
        assertTrue(clickText(started.activity.getWindow().getDecorView(), started.activity.getString(R.string.dlg_adjust_effect)));
        StartScreen.awaitText(started.activity, started.activity.getString(R.string.pb_effect_sepia));
        editor.select(other.getId());
        StartScreen.runLooper(20);
        assertFalse(StartScreen.visibleTexts(started.activity.getWindow().getDecorView()).contains(started.activity.getString(R.string.button_apply)));
        editor.select(photo.getId());
        // its picture dragged a little shows the "After | Before" preview: the photo is drawn in sepia left of the split line and in its
        // own colour right of it; the split follows the line put at 15 % of its width, and closing the preview (the photo selected again)
        // draws the photo in sepia all over
        touchPage(started.activity, engine, photo, 20);
        float[] preview = awaitSaturations(editor, engine, photo, sides -> sides[0] < .5f && sides[1] > .9f);
        assertTrue(Arrays.toString(preview), preview[0] < .5f && preview[1] > .9f);
        float lineX = at[0] + matrix[2] + (photo.getLeft() + photo.getWidth() * .15f) * matrix[0];
        float lineY = at[1] + matrix[5] + (photo.getTop() + photo.getHeight() / 2) * matrix[0];
        long lineDown = SystemClock.uptimeMillis();
        started.activity.dispatchTouchEvent(MotionEvent.obtain(lineDown, lineDown, MotionEvent.ACTION_DOWN, lineX, lineY, 0));
        started.activity.dispatchTouchEvent(MotionEvent.obtain(lineDown, lineDown, MotionEvent.ACTION_UP, lineX, lineY, 0));
        float[] dragged = awaitSaturations(editor, engine, photo, sides -> sides[0] > .9f);
        editor.select(photo.getId());
        float[] closed = awaitSaturations(editor, engine, photo, sides -> sides[0] < .5f && sides[1] < .5f);
        assertTrue(dragged[0] > .9f && closed[0] < .5f && closed[1] < .5f);

        // a tap on the photo (the effects bar stays closed after its drop) shows the image menu, whose delete removes the photo's area (it is not fixed)
        StartScreen.touch(started.activity, engine.getView(started.activity));
        StartScreen.awaitText(started.activity, started.activity.getString(R.string.editor_contextmenu_delete));
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/book-image-menu.png"));
        // its "Details" show the photo's name and its size in pixels
        StartScreen.tap(started.activity, started.activity.getString(R.string.dlg_details));
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.contains(photo.getAbstraction(AreaImage.class).getImage().getLastSegment()) && details.contains("60 x 80 px"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        StartScreen.tap(started.activity, started.activity.getString(R.string.editor_contextmenu_delete));
        assertFalse(engine.getData().hasArea(photo.getId()));
        engine.undo();
        assertTrue(engine.getData().hasArea(photo.getId()));

        // "Adjust border" on the photo (a tap on it shows the image menu, which shows again after "Cancel"): blue and "Thick" chosen draw
        // the border on the photo's edge, "Cancel" takes it away, and chosen again and applied it stays
        editor.select(photo.getId());
        touchPage(started.activity, engine, photo, 0);
        int[] edge = new int[4];
        int[] opened = new int[2];
        for (int i = 0; i < 2; i++) {
            StartScreen.touch(started.activity, started.activity.getString(R.string.dlg_adjust_border));
            opened[i] = edgeColor(editor, engine, photo);
            StartScreen.touch(started.activity, views(views(started.activity.getWindow().getDecorView(), ViewColorGrid.class, new ArrayList<>()).get(0),
                    ViewImage.class, new ArrayList<>()).get(3));
            StartScreen.touch(started.activity, started.activity.getString(R.string.border_width_thick));
            StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/book-border-bar.png"));
            edge[2 * i] = edgeColor(editor, engine, photo);
            StartScreen.touch(started.activity, started.activity.getString(i == 0 ? R.string.cancel : R.string.button_apply));
            edge[2 * i + 1] = edgeColor(editor, engine, photo);
        }
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/book-border.png"));
        assertTrue(Arrays.toString(edge), edge[0] == Color.BLUE && edge[1] != Color.BLUE && edge[3] == Color.BLUE);
        // opened, the bar previews its marked choice on the photo: black and Thin the first time darken its edge, and after "Cancel" the last
        // choice, blue and Thick, shows
        assertTrue(Arrays.toString(opened), Color.red(opened[0]) < 0x80 && opened[1] == Color.BLUE);

        // drawing: the photo menu bar's "Draw" opens the drawing mode, a stroke drawn there stays on the page as a drawing once the mode is left
        editor.select(photo.getId());
        assertTrue(clickText(started.activity.getWindow().getDecorView(), started.activity.getString(R.string.dlg_edit_photo_samsung)));
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end
                && !editor.getDrawController().isDrawModeEnabled(); ) {
            StartScreen.runLooper(1);
        }
        StartScreen.runLooper(10);
        TextureView surface = views(started.activity.getWindow().getDecorView(), TextureView.class, new ArrayList<>()).get(0);
        // the host makes no surfaces: the drawing area gets one as the system would hand it
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), surface.getWidth(), surface.getHeight());
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, surface.getWidth() * (5 + i) / 20f, surface.getHeight() * (10 + i) / 30f, 0));
        }
        StartScreen.runLooper(10);
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/book-drawing.png"));
        // the drawing toolbar (pen, eraser, undo, redo, delete all, settings) offers to undo or delete the stroke
        List<ImageButton> tools = views(started.activity.findViewById(R.id.action_mode_bar), ImageButton.class, new ArrayList<>());
        assertTrue(tools.get(2).isEnabled() && tools.get(4).isEnabled());
        started.activity.findViewById(R.id.action_mode_close_button).performClick();
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end
                && editor.getDrawController().isDrawModeEnabled(); ) {
            StartScreen.runLooper(1);
        }
        StartScreen.runLooper(50);
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/book-drawn.png"));
        assertTrue(engine.getData().getGroup(GroupId.DoublePage1).getSortedAreas().stream().anyMatch(a -> a.hasAbstraction(AreaDrawing.class)));
        // the page shows the stroke (in the pen's black) on the photo
        Bitmap page = ((AndroidBitmap) editor.createScreenshotFromEngine()).getDelegate();
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.BLACK));
        // the drawing mode toggled with no area to draw on leaves the editor as it is, taking touches
        editor.getDrawController().toggleDrawMode();
        StartScreen.runLooper(50);
        assertFalse(editor.getDrawController().isDrawModeEnabled());
        assertEquals(0, started.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // leaving the editor saves the book; it opens again from the workspace with the drawing and
        // the applied border, in the form that the order's file gives it, and the editor draws that border again
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; ui.getCurrentUIS() == editor && System.currentTimeMillis() < end; ) {
            if (!ui.isExecutingStateSwitch()) {
                editor.dispatchBackButtonClick();
            }
            StartScreen.runLooper(1);
        }
        CWProjectBook kept = (CWProjectBook) ui.getCEWE().getModule(CWMWorkspace.class).getWorkspace().load(book.getId()).get();
        Area drawing = kept.getModel().get().getGroup(GroupId.DoublePage1).getSortedAreas().stream()
                .filter(area -> area.hasAbstraction(AreaDrawing.class)).findFirst().get();
        assertTrue(DS.get(kept.getData(), drawing.getAbstraction(AreaDrawing.class).getDrawing()).isOk());
        assertEquals("<border enabled=\"1\" position=\"centered\" width=\"40\" color=\"#ff0000ff\" applySpotColor=\"0\" />",
                UtilBorderKt.getBorderXMLString(kept.getModel().get().getArea(photo.getId())));
        UIStates.setGoingForward(ui, () -> new UIS_EditorPhotobook(ui, "", kept, false));
        UIS_EditorPhotobook reopened = StartScreen.awaitScreen(started.activity, UIS_EditorPhotobook.class);
        PrjEngineCtrlPhotobook reopenedEngine = reopened.getPrjEngineCtrl();
        reopenedEngine.gotoPrjGrpId(GroupId.DoublePage1, true);
        assertEquals(Color.BLUE, edgeColor(reopened, reopenedEngine, reopenedEngine.getData().getArea(photo.getId())));
    }

    /**
     * @return the views of the type below the view, in drawing order
     */
    static <V extends View> List<V> views(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Touches the area's middle on the page and moves the finger by dx pixels in steps before lifting it.
     */
    private static void touchPage(ActivityCeweFotowelt activity, PrjEngineCtrlPhotobook engine, Area area, float dx) throws InterruptedException {
        int[] at = new int[2];
        engine.getView(activity).getLocationInWindow(at);
        float[] matrix = new float[9];
        engine.getViewMatrix().getValues(matrix);
        float x = at[0] + matrix[2] + (area.getLeft() + area.getWidth() / 2) * matrix[0];
        float y = at[1] + matrix[5] + (area.getTop() + area.getHeight() / 2) * matrix[0];
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; dx != 0 && i <= 5; i++) {
            StartScreen.runLooper(1);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx * 5, y, 0));
        StartScreen.runLooper(20);
    }

    /**
     * Waits until the saturations of the drawn editor's pixels a quarter of the area's width from its left and right edge, at its
     * middle, are as expected (or the time is up).
     */
    private static float[] awaitSaturations(UIS_EditorPhotobook editor, PrjEngineCtrlPhotobook engine, Area area,
                                            Predicate<float[]> expected) throws InterruptedException {
        float[] matrix = new float[9];
        float[] hsv = new float[3];
        float[] sides = new float[2];
        long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS;
        do {
            StartScreen.runLooper(1);
            Bitmap drawn = ((AndroidBitmap) editor.createScreenshotFromEngine()).getDelegate();
            engine.getViewMatrix().getValues(matrix);
            for (int side = 0; side < 2; side++) {
                Color.colorToHSV(drawn.getPixel((int) (matrix[2] + (area.getLeft() + area.getWidth() * (1 + 2 * side) / 4) * matrix[0]),
                        (int) (matrix[5] + (area.getTop() + area.getHeight() / 2) * matrix[0])), hsv);
                sides[side] = hsv[1];
            }
        } while (!expected.test(sides) && System.currentTimeMillis() < end);
        return sides;
    }

    /**
     * @return the colour that the drawn editor shows just inside the area's left edge, at its middle
     */
    private static int edgeColor(UIS_EditorPhotobook editor, PrjEngineCtrlPhotobook engine, Area area) throws InterruptedException {
        StartScreen.runLooper(10);
        Bitmap drawn = ((AndroidBitmap) editor.createScreenshotFromEngine()).getDelegate();
        float[] matrix = new float[9];
        engine.getViewMatrix().getValues(matrix);
        return drawn.getPixel((int) (matrix[2] + (area.getLeft() + 5) * matrix[0]), (int) (matrix[5] + (area.getTop() + area.getHeight() / 2) * matrix[0]));
    }

    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick() || ((View) view.getParent()).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
