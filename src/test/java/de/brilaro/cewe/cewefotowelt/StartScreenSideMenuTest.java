/*
 * Holds helpers that other start-screen tests take in through a static import, plus one test of
 * the side menu. Under the paused looper, each helper advances the main looper in 20 ms steps with
 * idleFor. It then checks the views through StartScreen.findShown or visibleTexts, giving up after
 * StartScreen.TIMEOUT_MS of wall-clock time. Before the app starts, the test turns on the order
 * info entry and writes a prints project in the app's older folder layout to external storage. It
 * then opens each menu entry in turn, returning to the start screen after most of them, and
 * finally opens that project's print list.
 */
package de.brilaro.cewe.cewefotowelt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.applib.core.ui.task.my_account.UIS_MyAccount;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.adapter.AdapterPrintPhotos;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.UIS_PriceList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.core.collections.TypedMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu of the start screen and the screens behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenSideMenuTest {

    /**
     * Opens the side menu (the drawer slides while it is drawn) and taps the entry with the text.
     */
    static void menu(ActivityCeweFotowelt activity, int text) throws Exception {
        // The bitmap is only a target for drawing, and its pixels are never read. A decor with
        // zero width or height would make createBitmap throw IllegalArgumentException.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // The menu is opened again each round until the entry's text is shown. If time runs out,
        // the loop ends without an error and the touch below is tried anyway.
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end
                && StartScreen.findShown(decor, activity.getString(text)) == null; ) {
            UIController.getInstance(activity).getActionbarConfigurator().openSidemenu();
            // Each round gives 30 steps of 20 ms, which is 600 ms of looper time, with a draw
            // after every step.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                decor.draw(canvas);
            }
        }
        StartScreen.touch(activity, activity.getString(text));
        // After the touch, another 600 ms of looper time runs with drawing, so the effects of the
        // tap can play out before the caller checks the screen.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /**
     * Waits (up to {@link StartScreen#TIMEOUT_MS}) until the text shows.
     */
    static View awaitText(View decor, String text) throws Exception {
        View view = null;
        // The loop stops as soon as the text is found. The 5 ms sleep gives real time to work that
        // runs off the main looper.
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; view == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
            view = StartScreen.findShown(decor, text);
        }
        // If time runs out, view is still null, and the message lists the texts that are visible.
        assertNotNull("\"" + text + "\" is not shown: " + StartScreen.visibleTexts(decor), view);
        return view;
    }

    /**
     * The first view below the view (itself included) that the test holds, or null.
     */
    static View find(View view, Predicate<View> test) {
        // The view is tested before its children, so a matching parent wins over its matching
        // descendants. Children are searched in child order, and the first match returns.
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static EditText findHint(View root, String hint) {
        // Returns null when no EditText has this hint, and the cast of null passes through.
        return (EditText) find(root, v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
    }

    /**
     * Clicks the button with the text and lets the app run on.
     */
    static void clickButton(View root, String text) throws Exception {
        // Waiting for the text first means the button exists before the search. Only shown buttons
        // can match, so hidden buttons with the same text are passed over.
        awaitText(root, text);
        find(root, v -> v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())).performClick();
        // Lets the effects of the click run until StartScreen's settled amount before the caller
        // goes on.
        StartScreen.runLooper(StartScreen.SETTLED);
    }

    static View decor(ActivityCeweFotowelt activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * The window of the dialog shown last (waits for one).
     */
    static View dialog() throws InterruptedException {
        // Polls one looper step at a time until some dialog exists. If none appears before the
        // deadline, getLatestDialog returns null and the next line throws NullPointerException.
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end; ) {
            StartScreen.runLooper(1);
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Goes back to the start screen.
     */
    static void back(ActivityCeweFotowelt activity) throws Exception {
        activity.onBackPressed();
        // Fails unless Back leads to the start screen itself.
        StartScreen.awaitScreen(activity, UIS_MainStart.class);
    }

    @Test
    public void sideMenuEntriesOpenTheirScreens() throws Exception {
        // the management console's "Show OrderInfo in SideMenu"
        TypedMap configuration = new TypedMap(((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile());
        configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.ORDERINFO_ENABLED).setBoolean(true);
        // This is committed before StartScreen.start below, so the started app reads the entry and
        // the order info entry can be chosen from the menu.
        configuration.commit();
        // a prints project of the app's previous version, its red photos with previews named by their old uris' hex hash: taken over at the start
        File legacy = new File(Environment.getExternalStorageDirectory(), "photoworld2014/Holiday");
        new File(legacy, "photos").mkdirs();
        new File(legacy, "previews").mkdirs();
        // The index names the project type. That type is why touching the project opens
        // UIS_XTCIPrintList.
        Files.write(new File(legacy, "project.index.json").toPath(), "{\"projectType\":\"PHOTO_DESK_XTCI\"}".getBytes(StandardCharsets.UTF_8));
        // A solid red 300x200 photo, encoded once as JPEG at quality 90. All three photo files and
        // previews reuse these same bytes.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String prints = "";
        // For i = 2 this appends <print id="2" file="data:/photos/2.jpg" articleId="…"
        // quantity="2"/>, so print i has quantity i.
        for (int i = 1; i <= 3; i++) {
            String uri = "data:/photos/" + i + ".jpg";
            prints += "<print id=\"" + i + "\" file=\"" + uri + "\" articleId=\"" + StartScreenPrintsTest.ARTICLE_13X18 + "\" quantity=\"" + i + "\"/>";
            Files.write(new File(legacy, "photos/" + i + ".jpg").toPath(), jpeg.toByteArray());
            // The preview is named by the hexadecimal hashCode of the uri followed by "_256". Its
            // content is a big-endian int width (300), a big-endian int height (200), then the
            // JPEG bytes. The buffer is allocated at exactly 8 plus the JPEG length, so array()
            // holds no trailing bytes.
            Files.write(new File(legacy, "previews/" + Integer.toHexString(uri.hashCode()) + "_256").toPath(),
                    ByteBuffer.allocate(8 + jpeg.size()).putInt(300).putInt(200).put(jpeg.toByteArray()).array());
        }
        Files.write(new File(legacy, "prints.xml").toPath(), ("<prints>" + prints + "</prints>").getBytes(StandardCharsets.UTF_8));
        ActivityCeweFotowelt a = StartScreen.start().activity;
        menu(a, R.string.nav_open);
        StartScreen.awaitScreen(a, UIS_Workspace.class);
        awaitText(decor(a), "Holiday");
        StartScreen.screenshot(decor(a), new File("target/screenshots/workspace-legacy.png"));
        back(a);
        menu(a, R.string.nav_prices);
        StartScreen.awaitScreen(a, UIS_PriceList.class);
        back(a);
        menu(a, R.string.nav_info);
        awaitText(decor(a), a.getString(R.string.tabs_agb));
        back(a);
        menu(a, R.string.nav_hotline);
        awaitText(decor(a), a.getString(R.string.customer_service));
        back(a);
        menu(a, R.string.nav_orderinfo);
        // The order info entry starts another activity rather than a screen of this one, so it is
        // checked through the next started intent. No back follows, and the next menu call runs
        // from the same activity.
        assertEquals(OrderInfoQueryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Account and then workspace are opened straight from the menu, without returning to the
        // start screen in between.
        menu(a, R.string.nav_account);
        StartScreen.awaitScreen(a, UIS_MyAccount.class);
        menu(a, R.string.nav_open);
        StartScreen.awaitScreen(a, UIS_Workspace.class);
        StartScreen.touch(a, "Holiday");
        StartScreen.awaitScreen(a, UIS_XTCIPrintList.class);
        StartScreen.runLooper(StartScreen.SETTLED);
        StartScreen.screenshot(decor(a), new File("target/screenshots/printlist-legacy.png"));
        // each row of the print list shows its photo's preview
        ViewGroup rows = (ViewGroup) find(decor(a), v -> v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof AdapterPrintPhotos);
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 3; i++) {
            // The first child of each row is taken to be an ImageView that holds a BitmapDrawable.
            Bitmap shown = ((BitmapDrawable) ((ImageView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getDrawable()).getBitmap();
            int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            // The centre pixel must stay clearly red. The bounds allow for JPEG and scaling loss:
            // red above 200, green below 60.
            assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
        }
    }

    /**
     * Waits until a shown text holds the part.
     */
    static void awaitTextHolding(View decor, String part) throws Exception {
        // The texts are checked before any idling, so a text that is already shown returns at
        // once. A match needs the part only as a substring.
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end; ) {
            for (String text : StartScreen.visibleTexts(decor)) {
                if (text.contains(part)) {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        throw new AssertionError("no text holds \"" + part + "\": " + StartScreen.visibleTexts(decor));
    }

}
