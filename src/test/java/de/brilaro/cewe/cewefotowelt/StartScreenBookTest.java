package de.brilaro.cewe.cewefotowelt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.Manifest;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ViewProjectInCart;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProject;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_PhotoselectionPB;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.applib_book.views.sliderbar.ViewSliderBar;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.xtci.enums.DeliveryType;

import com.brilaro.wdg.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import std.Lang;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo book from the start screen: format, photos, design style, page count; the autogenerator
 * places the photos and the book opens in its editor, goes to the cart, is ordered and pushed to the
 * photo cloud (the app starts once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenBookTest {
    @Test
    public void aBookOfThirtyPhotosOpensInTheEditorWithAPhotoOnEverySide() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 0; i < 30; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.HSVToColor(new float[]{i * 12, 1, 1}));
            try (FileOutputStream out = new FileOutputStream(new File(camera, "photo" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // the user has let the app read the photos
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FakeCloud cloud = StartScreenCloudTest.startCloud();
        StartScreen.Started started = StartScreen.start();
        ActivityCeweFotowelt activity = started.activity;
        // the developer code for the order's mcf export, typed after a long press on the customer service's picture
        StartScreenSideMenuTest.menu(activity, R.string.nav_hotline);
        StartScreenCheckoutTest.await(activity, ImageView.class, View::isLongClickable).performLongClick();
        StartScreenCheckoutTest.await(activity, EditText.class, v -> true).setText("ppm.export.mcf");
        StartScreenCheckoutTest.tap(activity, activity.getString(R.string.button_okay));
        StartScreenSideMenuTest.back(activity);
        StartScreen.tap(activity, activity.getString(ViewFull_MainStart.getTitleRes(PageType.BOOK)));
        StartScreen.tap(activity, activity.getString(R.string.pl_product_photobook));

        // the photos: all of a folder, through the file picker
        StartScreen.awaitScreen(activity, UIS_PhotoselectionPB.class);
        StartScreen.touch(activity, "Files");
        StartScreen.touch(activity, Environment.getExternalStorageDirectory().getName());
        StartScreen.touch(activity, "DCIM");
        StartScreen.touch(activity, "Camera");
        StartScreen.tap(activity, "Select all");
        StartScreen.awaitText(activity, activity.getString(R.string.photos_selected, 30));
        StartScreen.tap(activity, activity.getString(R.string.button_next));
        StartScreen.awaitScreen(activity, UIS_AssistentStylePB_V2.class);
        StartScreen.tap(activity, "Plain");
        StartScreen.awaitScreen(activity, UIS_AutoGenConfigurePages.class);
        // the suggested page count says how many photos go on a page, with one decimal
        StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/book-page-count.png"));
        assertTrue(StartScreen.visibleTexts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.endsWith(" 26 pages.1.2 photos per page")));
        // back at a count already shown while the next one's preview is made: the shown count's preview shows
        ImageView preview = StartScreenCheckoutTest.await(activity, ImageView.class, v -> ((ViewGroup) v.getParent()).getChildAt(0) instanceof ViewPleaseWait);
        Bitmap first = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        ViewSliderBar slider = StartScreenCheckoutTest.await(activity, ViewSliderBar.class, v -> true);
        slider.setPosition(1, true);
        slider.setPosition(0, true);
        StartScreen.runLooper(StartScreen.SETTLED);
        assertTrue(preview.isShown());
        assertSame(first, ((BitmapDrawable) preview.getDrawable()).getBitmap());
        // four pages more than the article's fewest, charged in the cart as the page-count screen says
        StartScreenCheckoutTest.await(activity, ViewSliderBar.class, v -> true).setPosition(2, true);
        StartScreen.runLooper(StartScreen.SETTLED);
        assertTrue(StartScreen.visibleTexts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("30 pages \u2013 €31.95")));
        StartScreen.tap(activity, activity.getString(R.string.button_next));

        UIS_EditorPhotobook editor = StartScreen.awaitScreen(activity, UIS_EditorPhotobook.class);
        StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/book-editor.png"));
        // the view shows the back cover; the front cover's photo, wider than its area, is cropped to it and spills none onto the back
        Bitmap shown = BitmapFactory.decodeFile("target/book-editor.png");
        assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2));
        Set<Id> placed = new HashSet<>();
        ((ProjectDocument) editor.getPrjEngineCtrl().getData()).eachArea(area -> {
            if (area.hasAbstraction(AreaImage.class) && area.getAbstraction(AreaImage.class).getImage() != null) {
                placed.add(area.getAbstraction(AreaImage.class).getImage());
            }
            return true;
        });
        assertEquals(30, placed.size());

        // every printed side has a photo (the first double page's left side and the last one's right side are the
        // insides of the cover), so the order's project check finds nothing and the book goes straight to the cart
        ProjectDocument doc = (ProjectDocument) editor.getPrjEngineCtrl().getData();
        List<String> empty = new ArrayList<>();
        for (int i = 0; doc.hasGroup(GroupId.getDoublePage(i)); i++) {
            for (PlaneType side : new PlaneType[]{PlaneType.LeftPageCut, PlaneType.RightPageCut}) {
                RectF bounds = doc.getPlaneBounds(GroupId.getDoublePage(i), side);
                if ((side == PlaneType.LeftPageCut ? i > 0 : doc.hasGroup(GroupId.getDoublePage(i + 1)))
                        && doc.getGroup(GroupId.getDoublePage(i)).getSortedAreas().stream().noneMatch(area -> area.hasAbstraction(AreaImage.class)
                        && area.getAbstraction(AreaImage.class).getImage() != null && bounds.contains(area.getLeft() + area.getWidth() / 2, area.getTop() + area.getHeight() / 2))) {
                    empty.add(i + " " + side);
                }
            }
        }
        assertEquals(new ArrayList<>(), empty);
        // a blue border on a photo of the first double page, as an apply keeps it
        doc.getGroup(GroupId.DoublePage1).getSortedAreas().stream().filter(area -> area.hasAbstraction(AreaImage.class)).findFirst().get()
                .getAbstraction(AreaBorder.class).setBorderSettings(new BorderColorStroke.BorderSettingsColorStroke(BorderColorStroke.Position.INSIDE, 0.0, 0.0, 1.0, 2.0));
        StartScreen.tap(activity, "Cart");
        StartScreen.awaitScreen(activity, UIS_Shoppingcart.class);
        StartScreen.awaitText(activity, "€31.95");
        // the book's row shows its cover: the front's photo, the first one (red)
        Bitmap cover = StartScreenCheckoutTest.await(activity, ViewProjectInCart.class, v -> true).getModel().getPreview();
        int front = cover.getPixel(cover.getWidth() * 3 / 4, cover.getHeight() / 2);
        assertTrue(Color.red(front) > 200 && Color.green(front) < 60);
        // the book is named as the other new projects are, by the day it was made
        StartScreenSideMenuTest.awaitTextHolding(activity.getWindow().getDecorView(), activity.getString(R.string.sc_created_at,
                DateFormat.getDateFormat(activity).format(new Date())));

        // Back in the cart returns to the editor; Back, pressed again after the editor's note, leaves
        // it for the start screen that the assistant began on
        activity.onBackPressed();
        StartScreen.awaitScreen(activity, UIS_EditorPhotobook.class);
        activity.onBackPressed();
        activity.onBackPressed();
        StartScreen.awaitScreen(activity, UIS_MainStart.class);
        StartScreen.awaitText(activity, activity.getString(ViewFull_MainStart.getTitleRes(PageType.BOOK)));
        StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/book-editor-left.png"));

        // My projects shows the book's cover as its picture (red front)
        Bitmap tile = StartScreenPrintsTest.projectPicture(activity);
        int tileFront = tile.getPixel(tile.getWidth() * 3 / 4, tile.getHeight() / 2);
        assertTrue(Color.red(tileFront) > 200 && Color.green(tileFront) < 60);
        // the front's photo file gone (to where no source searches), the book opened again from My projects: the photo's area keeps
        // why it is missing in its document, the not-found error that the editor's error info (AIP_Err) is given from
        File photo0 = new File(camera, "photo0.jpg"), away = new File(activity.getFilesDir(), "photo0.jpg");
        assertTrue(photo0.renameTo(away));
        StartScreen.touch(activity, StartScreenCheckoutTest.await(activity, ViewProject.class, v -> true));
        UIS_EditorPhotobook reopenedEditor = StartScreen.awaitScreen(activity, UIS_EditorPhotobook.class);
        ProjectDocument reopened = (ProjectDocument) reopenedEditor.getPrjEngineCtrl().getData();
        Optional<Area> missing = Optional.empty();
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; !missing.isPresent() && System.currentTimeMillis() < end; StartScreen.runLooper(1)) {
            // the page drawn, as the screen shows it, so that its renderer loads the photo
            StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/book-missing-photo.png"));
            missing = reopened.getGroups().stream().flatMap(group -> group.getSortedAreas().stream())
                    .filter(area -> area.getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING)).findFirst();
        }
        assertTrue(Lang.traceContainsType(reopened.getException(missing.get().getId()), DSErr.DSErrType.ResourceNotFound));
        // and the editor draws that error's badge (AIP_Err) in the middle of the (front) area, unselected
        reopenedEditor.getPrjEngineCtrl().trySwitchToNextSubgroup(false, false);
        StartScreen.runLooper(20);
        View page = reopenedEditor.getPrjEngineCtrl().getView(activity);
        float[] view = new float[9];
        reopenedEditor.getPrjEngineCtrl().getViewMatrix().getValues(view);
        Area gone = missing.get();
        Bitmap tools = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        int badge = 0;
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; badge == 0 && System.currentTimeMillis() < end; StartScreen.runLooper(1)) {
            reopenedEditor.getPrjEngineCtrl().drawTools(new Canvas(tools));
            badge = tools.getPixel((int) (view[2] + (gone.getLeft() + gone.getWidth() / 2) * view[0]), (int) (view[5] + (gone.getTop() + gone.getHeight() / 2) * view[0]));
        }
        StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/book-missing-photo.png"));
        assertTrue(badge != 0);
        // a tap on the badge: the file search lists the sources by name; the photo nowhere, it finds the book's other 29 photos
        // of the source (which has no locator of its own) where they are, not that one, and the badge stays
        float[] at = StartScreenBookEditorTest.centre(reopenedEditor.getPrjEngineCtrl(), gone);
        // (a first touch closes the photo bar that the editor opens with)
        StartScreenBookEditorTest.press(activity, at, at, false);
        StartScreenBookEditorTest.press(activity, at, at, false);
        StartScreen.screenshot(StartScreenSideMenuTest.dialog(), new File("target/screenshots/book-file-search.png"));
        assertTrue(StartScreen.visibleTexts(StartScreenSideMenuTest.dialog()).containsAll(Arrays.asList("Files", "Downloaded designs", "Product designs")));
        search(activity, 29);
        // moved into the pictures folder, the photo is found there: the area shows it without badge or darkening, and so
        // does the book opened again
        File moved = new File(Environment.getExternalStorageDirectory(), "Pictures/photo0.jpg");
        moved.getParentFile().mkdirs();
        assertTrue(away.renameTo(moved));
        StartScreenBookEditorTest.press(activity, at, at, false);
        search(activity, 30);
        assertTrue(showsPhoto(activity, reopenedEditor, gone.getId(), at));
        reopenedEditor = reopen(activity);
        assertTrue(showsPhoto(activity, reopenedEditor, gone.getId(), at));
        assertTrue(reopenedEditor.getPrjEngineCtrl().getData().getArea(gone.getId()).getAbstraction(AreaImage.class).getImage().toString().contains("Pictures"));
        // gone again: "Remove photo" in the file search empties the area
        assertTrue(moved.renameTo(away));
        reopenedEditor = reopen(activity);
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) && System.currentTimeMillis() < end; StartScreen.runLooper(5)) {
            StartScreenBookEditorTest.press(activity, at, at, false);
        }
        StartScreenPrintsTest.tapInWindows(activity.getString(R.string.filesearch_remove_image));
        assertTrue(reopenedEditor.getPrjEngineCtrl().getData().getArea(gone.getId()).getAbstraction(AreaImage.class).isEmpty());
        assertTrue(away.renameTo(photo0));

        // the order: the order server receives the extra pages as the book position's part
        UIController.getInstance(activity).switchToUIStateShoppingCart(UIStates.UIDirection.Forward);
        StartScreen.tap(activity, activity.getString(R.string.ec_basket_go_to_checkout));
        StartScreen.sOrderServer.addUser("new@example.org", "secret");
        StartScreenCheckoutTest.type(activity, R.string.form_register_entermail, "new@example.org");
        StartScreenCheckoutTest.type(activity, R.string.checkout_login_password, "secret");
        StartScreenCheckoutTest.tap(activity, activity.getString(R.string.login));
        StartScreenCheckoutTest.address(activity, true);
        StartScreenCheckoutTest.tap(activity, Formatter.formatDeliveryType(activity, AbsApplicationCewe.getCeweResources(activity), DeliveryType.MAIL_ORDER));
        StartScreenCheckoutTest.tap(activity, activity.getString(android.R.string.ok));
        StartScreenCheckoutTest.address(activity, true);
        StartScreenCheckoutTest.tap(activity, "bill");
        StartScreenCheckoutTest.tap(activity, activity.getString(android.R.string.ok));
        // the checkout's book line is the cart's price, for one copy and for two, and with the delivery
        // it makes the total
        String oneCopy = prices(activity);
        activity.onBackPressed();
        StartScreen.tap(activity, "1\u00d7 Photo book A4 portrait, hardcover");
        StartScreenCheckoutTest.await(activity, View.class, v -> v.getId() == R.id.plus_button).performClick();
        StartScreen.awaitText(activity, "€63.90");
        ShadowDialog.getLatestDialog().onBackPressed();
        // the cart's add-on line counts the page steps of a copy
        assertTrue(StartScreen.visibleTexts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.endsWith("\n2 \u00d7 Additional photo book pages (2) for €1.00 each\n")));
        StartScreen.tap(activity, activity.getString(R.string.ec_basket_go_to_checkout));
        assertEquals("[€31.95, €4.95, €36.90] [€63.90, €4.95, €68.85]", oneCopy + " " + prices(activity));
        StartScreenCheckoutTest.await(activity, CheckBox.class, v -> !v.isChecked()).performClick();
        StartScreenCheckoutTest.await(activity, CheckBox.class, v -> !v.isChecked()).performClick();
        StartScreenCheckoutTest.tap(activity, activity.getString(R.string.button_buy));
        StartScreen.awaitScreen(activity, UIS_OrderSuccess.class);
        String order = StartScreenCheckoutTest.await(activity, TextView.class, v -> v.getText().toString().matches("(?s).*\\d{6}-\\d{6}.*")).getText().toString();
        assertEquals("[1001 x 2 + 8101 x 2]", StartScreen.sOrderServer.orderPositions(order.replaceAll("(?s).*?(\\d{6}-\\d{6}).*", "$1")).toString());
        // the photo cloud's offer taken: the pushed book's order file (mcf) carries the photo's border
        StartScreenCheckoutTest.await(activity, ImageView.class, v -> v.getParent() instanceof ViewBottomActionBar && v.isEnabled()).performClick();
        StartScreenCheckoutTest.tap(activity, activity.getString(R.string.cmp_advertisement_button_upload));
        StartScreenCheckoutTest.type(activity, R.string.form_register_entermail, "me@example.org");
        StartScreenCheckoutTest.type(activity, R.string.checkout_login_password, FakeCloud.PASSWORD);
        StartScreenCheckoutTest.tap(activity, activity.getString(R.string.login));
        byte[] mcf = null;
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; mcf == null && System.currentTimeMillis() < end; StartScreen.runLooper(1)) {
            java.util.List<de.brilaro.core.json.JSONObject> done = StartScreenCloudTest.pushed(cloud);
            mcf = done.isEmpty() ? null : cloud.content(done.get(0).getString("id"), "mcf-file-postUpload");
        }
        assertTrue(mcf == null ? cloud.requests.toString() : new String(mcf), mcf != null && new String(mcf).contains("<border enabled=\"1\" position=\"inside\" width=\"20\" color=\"#ff0000ff\""));
        // saved at this day and hour, the month counted from 1, the hour on the 24-hour clock
        assertTrue(new String(mcf), new String(mcf).contains("savetime=\"" + new SimpleDateFormat("yyyy-M-d HH:").format(new Date())));
        cloud.close();
    }

    /**
     * Starts the file search that the tapped badge opened and awaits how many of the book's 30 photos it found.
     */
    private static void search(ActivityCeweFotowelt activity, int found) throws InterruptedException {
        StartScreenPrintsTest.tapInWindows(activity.getString(R.string.button_okay));
        StartScreenPrintsTest.tapInWindows(activity.getString(R.string.filesearch_done_message_x_from_y_found, found, 30));
        StartScreenPrintsTest.tapInWindows(activity.getString(R.string.button_okay));
    }

    /**
     * Whether, within the timeout, the window shows the front's red photo above the point (the area's middle, where a selection
     * draws its tool), not darkened, and its area has no error (which the badge tells of).
     */
    private static boolean showsPhoto(ActivityCeweFotowelt activity, UIS_EditorPhotobook editor, String area, float[] at) throws Exception {
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end; StartScreen.runLooper(5)) {
            StartScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/book-found-photo.png"));
            int shown = BitmapFactory.decodeFile("target/screenshots/book-found-photo.png").getPixel((int) at[0], (int) at[1] - 60);
            if (Color.red(shown) > 200 && Color.green(shown) < 60 && ((ProjectDocument) editor.getPrjEngineCtrl().getData()).getException(area) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the editor (for My projects) and opens the book again from My projects, its cover shown.
     */
    private static UIS_EditorPhotobook reopen(ActivityCeweFotowelt activity) throws Exception {
        activity.onBackPressed();
        activity.onBackPressed();
        StartScreen.runLooper(StartScreen.SETTLED);
        StartScreen.touch(activity, StartScreenCheckoutTest.await(activity, ViewProject.class, v -> true));
        UIS_EditorPhotobook editor = StartScreen.awaitScreen(activity, UIS_EditorPhotobook.class);
        editor.getPrjEngineCtrl().trySwitchToNextSubgroup(false, false);
        StartScreen.runLooper(20);
        return editor;
    }

    /**
     * The prices that the checkout shows once it has its calculation: its lines, the delivery, the total.
     */
    private static String prices(ActivityCeweFotowelt activity) throws InterruptedException {
        StartScreen.awaitText(activity, "Total");
        StartScreen.runLooper(StartScreen.SETTLED);
        return StartScreen.visibleTexts(activity.getWindow().getDecorView()).stream().filter(text -> text.startsWith("€")).collect(Collectors.toList()).toString();
    }
}
