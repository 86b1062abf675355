/*
 * Drives one long Robolectric scenario that orders prints and a poster from the start screen
 * through cart, express checkout and order success, then checks what the fake order server and the
 * FakeCloud received and what the order-info screens show. The private helpers form a small
 * polling layer: top picks the window on top, find searches its visible views depth-first, await
 * repeats find while run advances the paused main looper until StartScreen.TIMEOUT_MS runs out,
 * and tap, type and coupon build on await. The steps must run in this order, since each screen is
 * reached from the one before.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilaro.wdg.RectF;


import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.PPE_Fulfillment;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UIS_Fulfillment;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.ViewPrepareProgress;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoActivity;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_Advertisement_CMP;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ViewProjectInCart;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.enums.DeliveryType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import std.datasource.DTOBuilder;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user orders a poster with content from the start screen: cart, checkout with the login,
 * billing address, delivery, payment and coupons, the order's upload and success, and its status.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenCheckoutTest {
    /**
     * The poster's article number, used both to look up its display name for taps and row labels
     * and in the expected order positions "3101 x 1".
     */
    private static final int POSTER_ARTICLE = 3101;

    @Test
    public void aNewUserOrdersAPoster() throws Exception {
        // The camera photos and the fake cloud are prepared before the app starts; later steps use
        // DCIM/Camera/photo0.jpg and check this cloud instance's requests.
        StartScreenPrintsTest.makePhotos();
        FakeCloud cloud = StartScreenCloudTest.startCloud();
        StartScreen.Started started = StartScreen.start();
        ActivityCeweFotowelt activity = started.activity;
        // prints of the camera's photos into the cart
        StartScreenPrintsTest.choosePhotos(activity);
        StartScreen.tap(activity, activity.getString(R.string.button_next));
        StartScreen.awaitScreen(activity, UIS_XTCIPrintList.class);
        // The print list's Next may be either of two views; it waits for an enabled one, since a
        // click on a disabled view does nothing.
        await(activity, View.class, v -> (v.getId() == R.id.next_button || v.getId() == R.id.next_button_icon) && v.isEnabled()).performClick();
        toCart(activity);
        // Back to the start screen, because newPoster navigates from its product tiles.
        UIController.getInstance(activity).switchToUIStateStart(UIStates.UIDirection.Backward);
        UIS_EditorPoster editor = newPoster(activity);
        // the first photo of the camera folder on the poster, as the photo bar hands it on
        Id photo = VFSUnix.createFromFile(VFS.ID_DEFAULT, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo0.jpg"));
        // Hands the photo's VFS id over as a picture-flavoured transferable, and the filter limits
        // the target to an empty Image area.
        editor.getPrjEngineCtrl().setContentIntoEmptyArea(new IProjectEditEngine.VirtualDataObjectWithType(DTOBuilder.define(VFS.ID_DEFAULT)
                .put(DTId.class, new DTId(photo)).create(), DnDTransferableImage.PICTURE_FLAVOR), new SelectionFilterArea(AreaType.Image));
        // a greeting on the poster
        ProjectDocument doc = (ProjectDocument) editor.getProject().getModel().get();
        // Adds one text area per group; the USER subgroup is created first where missing because
        // addArea places the area in that subgroup.
        for (Group group : doc.getGroups()) {
            RectF page = doc.getPlaneBounds(group.getId(), PlaneType.SinglePageSafe);
            if (group.getSubGroup(SubGroupId.USER()) == null) {
                doc.addSubGroup(group.getId(), SubGroupId.USER());
            }
            Area text = doc.addArea(group.getId(), SubGroupId.USER(), AreaType.Html);
            // The box covers the middle half horizontally and the second quarter vertically: on a
            // page 400 wide and 800 high from 0,0 it spans x 100 to 300 and y 200 to 400.
            text.setLeft(page.left + page.width() / 4);
            text.setTop(page.top + page.height() / 4);
            text.setWidth(page.width() / 2);
            text.setHeight(page.height() / 4);
            text.getAbstraction(AreaHtml.class).setMarkup("<html><body><p>Greetings</p></body></html>");
        }
        // Opens the cart from the menu; toCart then accepts the check's warnings, including the
        // layout's empty text box.
        shadowOf(activity).clickMenuItem(R.id.action_cart);
        toCart(activity);
        // the poster's product options: a touch on "+" raises its quantity and price, on "-" lowers them, not below
        // the article's least; "Open" leads back to its editor
        String poster = AbsApplicationCewe.getCeweResources(activity).getArticleProvider().getName(POSTER_ARTICLE);
        // The cart row's label is the quantity, a multiplication sign and the article name, so
        // "1×" plus the name opens the poster's options.
        StartScreen.tap(activity, "1\u00d7 " + poster);
        // The first entry is read before any touch; each step then gives a button label and the
        // quantity expected after it.
        List<String> amounts = new ArrayList<>(List.of(amount(activity)));
        for (String[] step : new String[][]{{"+", "2"}, {"-", "1"}, {"-", "1"}}) {
            StartScreen.touch(activity, await(activity, Button.class, v -> step[0].contentEquals(v.getText())));
            StartScreen.awaitText(activity, step[1] + "\u00d7 " + poster);
            amounts.add(amount(activity));
        }
        // The last "-" at quantity 1 leaves both quantity and price unchanged, showing the lower
        // bound; the price doubles from 12.95 to 25.90 at 2×.
        assertEquals("[\u20ac12.95 1\u00d7, \u20ac25.90 2\u00d7, \u20ac12.95 1\u00d7, \u20ac12.95 1\u00d7]", amounts.toString());
        // "Copy project" puts a second poster of the same content into My projects and the cart, at 1x; "Open" on the
        // copy's row leads to its own editor; "Delete" takes it out of the cart again
        File workspace = UIController.getInstance(activity).getWorkspace().getFolder();
        // Snapshot of the workspace folder's entries, so the entry that appears after "Copy
        // project" identifies the copy.
        List<String> projects = List.of(workspace.list());
        StartScreen.touch(activity, await(activity, Button.class, v -> "Copy project".contentEquals(v.getText())));
        List<String> added = java.util.stream.Stream.of(workspace.list()).filter(id -> !projects.contains(id)).toList();
        // The new folder name must equal the copy's project id for its cart row to be found.
        ViewProjectInCart row = await(activity, ViewProjectInCart.class, v -> added.contains(v.getModel().getProjectId()));
        assertEquals(List.of(1, true), List.of(added.size(), StartScreen.visibleTexts(row).contains("1\u00d7 " + poster)));
        row.performClick();
        StartScreen.touch(activity, await(activity, Button.class, v -> activity.getString(R.string.open).contentEquals(v.getText())));
        CWProject<?> copy = StartScreen.awaitScreen(activity, UIS_EditorPoster.class).getProject();
        // Both documents are serialised and their text compared, so the copy must carry exactly
        // the original's content.
        ByteArrayOutputStream original = new ByteArrayOutputStream(), copied = new ByteArrayOutputStream();
        doc.write(original);
        ((ProjectDocument) copy.getModel().get()).write(copied);
        // The opened editor's project must be the copy itself (its id) and not the original.
        assertEquals(List.of(added.get(0), original.toString()), List.of(copy.getId(), copied.toString()));
        shadowOf(activity).clickMenuItem(R.id.action_cart);
        toCart(activity);
        await(activity, ViewProjectInCart.class, v -> added.contains(v.getModel().getProjectId())).performClick();
        // Deleting the copy from the cart leaves only the prints and the original poster for the
        // order checked later.
        StartScreen.touch(activity, await(activity, Button.class, v -> activity.getString(R.string.delete).contentEquals(v.getText())));
        StartScreen.tap(activity, activity.getString(R.string.ec_basket_go_to_checkout));
        StartScreen.awaitScreen(activity, UIS_CheckoutExpress.class);
        // the login is cancelled once: back to the cart, and on to the checkout again
        String mail = activity.getString(R.string.form_register_entermail);
        // Waiting for the mail field makes sure the login dialog is up before the first
        // ImageButton in it is clicked to cancel.
        await(activity, EditText.class, v -> v.getHint() != null && mail.contentEquals(v.getHint()));
        find(top(activity), ImageButton.class, v -> true).performClick();
        StartScreen.awaitScreen(activity, UIS_Shoppingcart.class);
        tap(activity, activity.getString(R.string.ec_basket_go_to_checkout));
        // the login of a customer without addresses yet
        StartScreen.sOrderServer.addUser("new@example.org", "secret");
        type(activity, R.string.form_register_entermail, "new@example.org");
        type(activity, R.string.checkout_login_password, "secret");
        tap(activity, activity.getString(R.string.login));
        // a new customer's billing address, sent once with a field left empty
        type(activity, R.string.checkout_address_first_name, "Max");
        // Only the first name is filled, so OK must mark a field with the incomplete-address
        // error.
        tap(activity, activity.getString(android.R.string.ok));
        String incomplete = activity.getString(R.string.checkout_address_incomplete);
        await(activity, EditText.class, v -> v.getError() != null && incomplete.contentEquals(v.getError()));
        // The first name is skipped because it was typed already and stays in its field.
        address(activity, false);
        // The delivery label comes from Formatter, so it matches the text the app shows whatever
        // the locale.
        tap(activity, Formatter.formatDeliveryType(activity, AbsApplicationCewe.getCeweResources(activity), DeliveryType.MAIL_ORDER));
        tap(activity, activity.getString(android.R.string.ok));
        // The address is filled a second time, now including the first name, after mail-order
        // delivery is chosen.
        address(activity, true);
        // the payment types of the order server
        await(activity, TextView.class, v -> "PayPal".equals(v.getText().toString().trim()));
        // with none chosen yet, OK asks for a choice and the payment dialog stays
        tap(activity, activity.getString(android.R.string.ok));
        String choose = activity.getString(R.string.alert_choose_payment);
        await(activity, TextView.class, v -> choose.contentEquals(v.getText()));
        // Dismisses the choose-payment alert; "bill" is then picked and confirmed.
        tap(activity, activity.getString(android.R.string.ok));
        tap(activity, "bill");
        tap(activity, activity.getString(android.R.string.ok));
        // a valid and an invalid coupon
        coupon(activity, "free");
        // The valid coupon is applied first; the invalid one must produce the not-available error,
        // which is dismissed with OK.
        coupon(activity, "nonsense");
        String notAvailable = activity.getString(R.string.libcewe_error_xtci_70);
        await(activity, TextView.class, v -> notAvailable.contentEquals(v.getText()));
        tap(activity, activity.getString(android.R.string.ok));
        shot(activity, "checkout");
        // terms and privacy policy accepted, bought
        await(activity, CheckBox.class, v -> !v.isChecked()).performClick();
        await(activity, CheckBox.class, v -> !v.isChecked()).performClick();
        tap(activity, activity.getString(R.string.button_buy));
        StartScreen.awaitScreen(activity, UIS_OrderSuccess.class);
        // the order number that the order server gave
        String order = await(activity, TextView.class, v -> ORDER_NUMBER.matcher(v.getText()).find()).getText().toString();
        Matcher number = ORDER_NUMBER.matcher(order);
        // find is called again on the new matcher so that group() returns just the number, e.g.
        // "123456-654321" out of "Order 123456-654321".
        number.find();
        shot(activity, "success");
        // the order server holds each print's file and the poster's photo area's file, with the photo's pixels
        assertEquals("[area photo0, print-0.jpg photo0, print-1.jpg photo1, print-2.jpg photo2]", production(number.group()).toString());
        // the order's positions carry the prints' quantities (three prints of one format)
        assertEquals("[2001 x 3, 3101 x 1]", StartScreen.sOrderServer.orderPositions(number.group()).toString());
        // the photo cloud's offer after the order, taken with a login to the cloud, pushes the ordered poster
        // (a prints project has no resources to push)
        await(activity, ImageView.class, v -> v.getParent() instanceof ViewBottomActionBar && v.isEnabled()).performClick();
        StartScreen.awaitScreen(activity, UIS_Advertisement_CMP.class);
        shot(activity, "cloud-offer");
        tap(activity, activity.getString(R.string.cmp_advertisement_button_upload));
        type(activity, R.string.form_register_entermail, "me@example.org");
        type(activity, R.string.checkout_login_password, FakeCloud.PASSWORD);
        tap(activity, activity.getString(R.string.login));
        StartScreen.awaitScreen(activity, UIS_Workspace.class);
        // Polls until the cloud has a push or the timeout passes; each run(1) lets the upload
        // advance.
        for (long until = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; StartScreenCloudTest.pushed(cloud).isEmpty() && System.currentTimeMillis() < until; ) {
            run(1);
        }
        // The failure message is the cloud's request log.
        assertEquals(cloud.requests.toString(), 1, StartScreenCloudTest.pushed(cloud).size());
        // and links the cloud account with the order account, whose key account is a trading partner of the cloud
        for (long until = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; !linked(cloud) && System.currentTimeMillis() < until; ) {
            run(1);
        }
        assertTrue(cloud.requests.toString(), linked(cloud));
        cloud.close();

        // the order's status, as the side menu's order info opens it
        assertEquals("received", orderStatus(activity, number.group()));
        // An order number no order exists for must show the invalid-number error as the status
        // text.
        assertEquals(activity.getString(R.string.error_orderno_not_valid), orderStatus(activity, "000000-000000"));

        // Back from My projects after the order leads to the start screen; there an empty poster,
        // put into the cart without its check: its order stops at the check (and the screen does not crash)
        activity.onBackPressed();
        StartScreen.awaitScreen(activity, UIS_MainStart.class);
        // The empty poster goes into the cart directly, not through toCart, so the project check
        // has not been passed.
        UtilProject.addProjectToCart(activity, newPoster(activity).getProject());
        UIController.getInstance(activity).switchToUIStateShoppingCart(UIStates.UIDirection.Forward);
        tap(activity, activity.getString(R.string.ec_basket_go_to_checkout));
        await(activity, CheckBox.class, v -> !v.isChecked()).performClick();
        await(activity, CheckBox.class, v -> !v.isChecked()).performClick();
        tap(activity, activity.getString(R.string.button_buy));
        StartScreen.awaitScreen(activity, UIS_Fulfillment.class);
        // About a hundred looper turns, after which the screen must still be fulfillment.
        run(100);
        assertTrue(UIController.getInstance(activity).getCurrentUIS() instanceof UIS_Fulfillment);
        // the order progress without the product's description: the progress bar below the preview, on the screen
        View progress = new ViewPrepareProgress(UIController.getInstance(activity), new PPE_Fulfillment(UIController.getInstance(activity)), false);
        View screen = activity.getWindow().getDecorView();
        progress.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        progress.layout(0, 0, screen.getWidth(), screen.getHeight());
        View preview = (View) progress.findViewById(9999).getParent();
        View bar = progress.findViewById(R.id.prepare_progress_bar);
        // The preview's bottom is shifted by its parent's top into the progress view's
        // coordinates: a parent at 100 and a preview bottom of 500 need the bar to start at 600 or
        // lower, and the bar must end within the screen.
        assertTrue(((View) preview.getParent()).getTop() + preview.getBottom() <= bar.getTop() && bar.getBottom() <= screen.getHeight());
    }

    private static UIS_EditorPoster newPoster(ActivityCeweFotowelt activity) throws Exception {
        // Wall art, then premium poster, then the article's own name, the same path each time a
        // poster is created.
        StartScreen.tap(activity, activity.getString(ViewFull_MainStart.getTitleRes(PageType.WALL_ART)));
        StartScreen.tap(activity, activity.getString(R.string.pl_product_premium_poster));
        StartScreen.tap(activity, AbsApplicationCewe.getCeweResources(activity).getArticleProvider().getName(POSTER_ARTICLE));
        return StartScreen.awaitScreen(activity, UIS_EditorPoster.class);
    }

    /**
     * The project check's warnings (the layout's empty text box, the prints' photos) are accepted,
     * on to the cart.
     */
    private static void toCart(ActivityCeweFotowelt activity) throws InterruptedException {
        // Each turn clicks Next in the window on top if shown, accepting one check warning, until
        // the cart is current or time runs out.
        String next = activity.getString(R.string.button_next);
        long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS;
        while (!(UIController.getInstance(activity).getCurrentUIS() instanceof UIS_Shoppingcart) && System.currentTimeMillis() < end) {
            TextView button = find(top(activity), TextView.class, v -> next.contentEquals(v.getText()));
            if (button != null) {
                // The matching text view may have no listener itself; clickable climbs to the
                // ancestor that reacts.
                clickable(button).performClick();
            }
            run(1);
        }
        // Fails with a timeout if the loop ended without reaching the cart.
        StartScreen.awaitScreen(activity, UIS_Shoppingcart.class);
    }

    /**
     * The production files that the order server holds for the order, sorted: the name of each
     * print's file, "area" for an area's file, each with the photo whose colour its centre shows.
     */
    private static List<String> production(String order) throws IOException {
        List<String> files = new ArrayList<>();
        // Each upload the server holds for the order is read as a zip archive.
        for (byte[] upload : StartScreen.sOrderServer.orderData(order)) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.getName().startsWith("production/")) {
                        // Every entry under "production/" is decoded as an image and its centre
                        // pixel sampled.
                        Bitmap b = BitmapFactory.decodeStream(zip);
                        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
                        // Index 11 is the length of "production/", leaving the bare file name.
                        String name = e.getName().substring(11);
                        // The raw "r,g,b" stays as the label when no photo matches, so a failing
                        // assertion shows the colour.
                        String photo = Color.red(c) + "," + Color.green(c) + "," + Color.blue(c);
                        for (int i = 0; i < 3; i++) {
                            // Photo i is taken to have colour (60i, 120, 255−60i); a pixel matches
                            // when the summed channel differences stay under 24, e.g. (58, 122,
                            // 197) against photo1's (60, 120, 195) gives 6.
                            if (Math.abs(Color.red(c) - 60 * i) + Math.abs(Color.green(c) - 120) + Math.abs(Color.blue(c) - 255 + 60 * i) < 24) {
                                photo = "photo" + i;
                            }
                        }
                        // Print files keep their names; any other production file counts as an
                        // area.
                        files.add((name.startsWith("print-") ? name : "area") + " " + photo);
                    }
                }
            }
        }
        java.util.Collections.sort(files);
        return files;
    }

    /**
     * Six digits, a dash and six digits.
     */
    private static final Pattern ORDER_NUMBER = Pattern.compile("\\d{6}-\\d{6}");

    /**
     * Queries the order number and returns the text of the order status shown.
     */
    private static String orderStatus(ActivityCeweFotowelt activity, String number) throws Exception {
        // Robolectric records the started intent without launching it, so the activity is built
        // from that intent and set up by hand.
        OrderInfoQueryActivity.start(activity);
        OrderInfoQueryActivity query = Robolectric.buildActivity(OrderInfoQueryActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        run(StartScreen.SETTLED);
        ((EditText) query.findViewById(R.id.order_id)).setText(number);
        query.findViewById(R.id.select).performClick();
        // The info activity is built the same way from the intent the query screen started.
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class,
                shadowOf(query).getNextStartedActivity()).setup().get();
        long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS;
        View content = info.findViewById(R.id.content);
        List<String> texts = StartScreen.visibleTexts(content);
        // The status is loaded asynchronously; polls until the content shows any text or the
        // timeout passes.
        while (texts.isEmpty() && System.currentTimeMillis() < end) {
            run(1);
            texts = StartScreen.visibleTexts(content);
        }
        StartScreen.screenshot(info.getWindow().getDecorView(), new File("target/checkout-status.png"));
        return String.join("\n", texts);
    }

    /**
     * withFirstName is false when the first name was already typed into the open form.
     */
    static void address(ActivityCeweFotowelt activity, boolean withFirstName) throws InterruptedException {
        if (withFirstName) {
            type(activity, R.string.checkout_address_first_name, "Max");
        }
        type(activity, R.string.checkout_address_last_name, "Muster");
        type(activity, R.string.checkout_address_street, "Hauptstr. 2");
        type(activity, R.string.checkout_address_zip, "26122");
        type(activity, R.string.checkout_address_city, "Oldenburg");
        type(activity, R.string.checkout_address_country, "DE");
        tap(activity, activity.getString(android.R.string.ok));
    }

    private static void coupon(ActivityCeweFotowelt activity, String code) throws InterruptedException {
        String hint = activity.getString(R.string.cart_compact_coupon);
        // The coupon field is found by its hint; the first button under the same parent applies
        // it.
        EditText field = await(activity, EditText.class, v -> v.getHint() != null && hint.contentEquals(v.getHint()));
        field.setText(code);
        find((View) field.getParent(), Button.class, b -> true).performClick();
        // Settles so the result or error dialog is shown before the next step.
        run(StartScreen.SETTLED);
    }

    /**
     * The price and quantity that the product options show, written to target/checkout-options.png.
     */
    private static String amount(ActivityCeweFotowelt activity) throws Exception {
        shot(activity, "options");
        // Keeps only texts ending with a multiplication sign or starting with a euro sign, e.g.
        // "€12.95 1×"; their order follows the view tree.
        return String.join(" ", StartScreen.visibleTexts(top(activity)).stream().filter(t -> t.endsWith("\u00d7") || t.startsWith("\u20ac")).toArray(String[]::new));
    }

    /**
     * Writes the screen on top (a dialog or the activity's) to target/checkout-NAME.png.
     */
    private static void shot(ActivityCeweFotowelt activity, String name) throws Exception {
        // Settles first so the screenshot and printed texts show the finished screen.
        run(StartScreen.SETTLED);
        StartScreen.screenshot(top(activity), new File("target/checkout-" + name + ".png"));
        System.out.println("SCREEN " + name + " " + StartScreen.visibleTexts(top(activity)));
    }

    /**
     * The window on top: the last shown dialog, else the activity's.
     */
    private static View top(ActivityCeweFotowelt activity) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the last shown dialog backwards, skipping dialogs that are no longer
        // showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return activity.getWindow().getDecorView();
    }

    private static boolean linked(FakeCloud cloud) {
        // Reads the request log under the cloud object's monitor; true once it contains the SSO
        // connect POST.
        synchronized (cloud) {
            return cloud.requests.toString().contains("POST account/sso/connect");
        }
    }

    private static void run(int turns) throws InterruptedException {
        for (int i = 0; i < turns; i++) {
            // Each turn advances the paused main looper by 20 ms and sleeps 20 ms of real time, so
            // both posted tasks and background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Waits until a view on top matches, and returns it.
     */
    static <V extends View> V await(ActivityCeweFotowelt activity, Class<V> type, Predicate<V> matches) throws InterruptedException {
        long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            V found = find(top(activity), type, matches);
            if (found != null) {
                return found;
            }
            run(1);
        }
        // The failure lists the texts visible on top to show what was there instead.
        throw new AssertionError("not shown: " + StartScreen.visibleTexts(top(activity)));
    }

    private static <V extends View> V find(View view, Class<V> type, Predicate<V> matches) {
        // isShown is false for a hidden view or a hidden ancestor, so invisible subtrees are
        // skipped entirely.
        if (!view.isShown()) {
            return null;
        }
        // Depth-first in child order; the first match wins, so with several matches the earliest
        // in the tree is returned.
        if (type.isInstance(view) && matches.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tap(ActivityCeweFotowelt activity, String text) throws InterruptedException {
        // Needs trimmed, exact text equality and a clickable view or ancestor; a text that matches
        // but has nothing to click keeps the wait going.
        clickable(await(activity, TextView.class, v -> text.equals(v.getText().toString().trim()) && clickable(v) != null)).performClick();
        run(StartScreen.SETTLED);
    }

    /**
     * The view or the nearest parent that reacts to a tap, or null.
     */
    private static View clickable(View view) {
        // A CompoundButton counts as clickable without a listener, since checkboxes toggle
        // themselves when clicked.
        while (view != null && !view.hasOnClickListeners() && !(view instanceof CompoundButton)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    static void type(ActivityCeweFotowelt activity, int hint, String text) throws InterruptedException {
        String h = activity.getString(hint);
        // The field is found by its hint text, and setText replaces any earlier content.
        await(activity, EditText.class, v -> v.getHint() != null && h.contentEquals(v.getHint())).setText(text);
    }
}
