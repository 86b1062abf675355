package de.brilaro.cewe.cewefotowelt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.cewe.applib.core.ui.task.UIS_CleanupCeweResources;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_CompactResources;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_WorkspaceMigrate;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import std.services.ServiceContainer;
import clouddrivestub.CloudDriveStubServer;
import googlephotosstub.GooglePhotosStubServer;
import designstub.DesignStubServer;
import xtcistub.XTCIStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: starts the order server's, the design element server's and the online photo services' stand-ins on localhost, runs the launcher activity
 * with the manifest's application in Robolectric, lets the main looper run until the first screen
 * after the startup's own steps (wait, clean-up, ...) shows, prints that screen and its visible texts (also to
 * target/start-screen.txt) and writes a screenshot to target/start-screen.png.
 * Run: {@code mvn -q test -Dtest=StartScreen && cat target/start-screen.txt}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreen {
    /**
     * How long the app may take to show its first screen.
     */
    static final long TIMEOUT_MS = Long.getLong("start.timeout", 120_000);

    /**
     * For how many turns of the looper the shown texts stay the same before the screen counts as
     * shown.
     */
    static final int SETTLED = 25;

    @Test
    public void show() throws Exception {
        Started started = start();
        File png = new File("target/start-screen.png");
        screenshot(started.activity.getWindow().getDecorView(), png);

        StringBuilder report = new StringBuilder("screen: " + started.screen.getClass().getName() + "\n");
        for (String text : started.texts) {
            report.append("  ").append(text).append('\n');
        }
        report.append("screenshot: ").append(png.getAbsolutePath()).append('\n');
        System.out.print(report);
        // surefire keeps the test's output in its report files, so the report is written out too
        Files.write(new File("target/start-screen.txt").toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first screen that the app shows after its startup steps, with its visible texts.
     */
    static class Started {
        final ActivityCeweFotowelt      activity;
        final AbsUserInterfaceState<?> screen;
        final List<String>              texts;

        Started(ActivityCeweFotowelt activity, AbsUserInterfaceState<?> screen, List<String> texts) {
            this.activity = activity;
            this.screen = screen;
            this.texts = texts;
        }
    }

    /**
     * Creates the launcher activity and runs the main looper until a screen other than the
     * startup's own steps shows; fails after {@link #TIMEOUT_MS}.
     */
    static Started start() throws InterruptedException, IOException {
        startOrderServer();
        startDesignServer();
        startPhotoServices();
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
        ActivityController<ActivityCeweFotowelt> controller = Robolectric.buildActivity(ActivityCeweFotowelt.class).setup();
        ActivityCeweFotowelt activity = controller.get();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        List<String> lastTexts = null;
        int unchanged = 0;
        while (System.currentTimeMillis() < end) {
            // the paused looper's clock moves only when told to: animations and timers need it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            UIController ui = UIController.getInstance(activity);
            AbsUserInterfaceState<?> screen = ui == null ? null : ui.getCurrentUIS();
            if (screen != null && !isStartupStep(screen) && !ui.isExecutingStateSwitch() && screen.isAppearead()) {
                // the screen may fill itself in the background: it shows once its texts settle
                List<String> texts = visibleTexts(activity.getWindow().getDecorView());
                unchanged = texts.equals(lastTexts) ? unchanged + 1 : 0;
                lastTexts = texts;
                if (!texts.isEmpty() && unchanged >= SETTLED) {
                    return new Started(activity, screen, texts);
                }
            }
            Thread.sleep(20);
        }
        StringBuilder waiting = new StringBuilder();
        UIController ui = UIController.getInstance(activity);
        waiting.append("\n  screen: ").append(ui == null ? null : ui.getCurrentUIS());
        for (ServiceContainer.DeclaredModule module : activity.getServiceContainer().getModules()) {
            if (module.getStatus() != ServiceContainer.ServiceStatus.Running) {
                waiting.append("\n  ").append(module.getModule().getClass().getName()).append(' ')
                        .append(module.getStatus());
                for (ServiceContainer.ModuleError error : module.getErrors()) {
                    StringWriter trace = new StringWriter();
                    error.getError().asException().printStackTrace(new PrintWriter(trace));
                    waiting.append("\n    ").append(trace);
                }
            }
        }
        throw new AssertionError("no screen after the startup steps within " + TIMEOUT_MS + " ms" + waiting);
    }

    /**
     * @return true for the screens that the startup passes through on its own
     */
    static boolean isStartupStep(AbsUserInterfaceState<?> screen) {
        return screen instanceof UIS_Wait || screen instanceof UIS_CleanupCeweResources
                || screen instanceof UIS_CompactResources || screen instanceof UIS_WorkspaceMigrate;
    }

    static XTCIStubServer sOrderServer;

    /**
     * Starts the stand-in of the order server on a free local port (once per test run) and points
     * the app's order server client at it.
     */
    static synchronized void startOrderServer() throws IOException {
        if (sOrderServer == null) {
            sOrderServer = new XTCIStubServer(0);
            sOrderServer.start();
        }
        System.setProperty("xtci.server.url", sOrderServer.getUrl());
    }

    /**
     * The SAX parsers of Android's own factory report namespaces (its Expat reader does by default),
     * the JDK's that Robolectric hands out do not: this factory makes them report them, so that
     * androidsvg, which needs element names without prefix, reads SVG files as on a device.
     */
    public static class NamespaceAwareSAXParserFactory extends SAXParserFactory {
        private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

        public NamespaceAwareSAXParserFactory() {
            mFactory.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return mFactory.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException,
                SAXNotSupportedException {
            mFactory.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException,
                SAXNotSupportedException {
            return mFactory.getFeature(name);
        }
    }

    private static DesignStubServer sDesignServer;

    /**
     * Starts the stand-in of the design element server likewise and points the app at it.
     */
    static synchronized void startDesignServer() throws IOException {
        if (sDesignServer == null) {
            sDesignServer = new DesignStubServer(0);
            sDesignServer.start();
        }
        System.setProperty(DataSourceOnlineAssets.PROPERTY_API_URL, sDesignServer.getUrl());
    }

    /**
     * The folders whose albums (folders) and photos the stand-ins of the online photo library and
     * the cloud drive serve.
     */
    static final File PHOTO_LIBRARY_FOLDER = new File("target/photo-library");
    static final File CLOUD_DRIVE_FOLDER = new File("target/cloud-drive");

    private static GooglePhotosStubServer sPhotoLibrary;
    private static CloudDriveStubServer sCloudDrive;

    /**
     * Starts the stand-ins of the online photo library and the cloud drive on free local ports
     * (once per test run) and points the app's clients at them.
     */
    static synchronized void startPhotoServices() throws IOException {
        if (sPhotoLibrary == null) {
            sPhotoLibrary = new GooglePhotosStubServer(PHOTO_LIBRARY_FOLDER, 0);
            sPhotoLibrary.start();
            sCloudDrive = new CloudDriveStubServer(CLOUD_DRIVE_FOLDER, 0);
            sCloudDrive.start();
        }
        System.setProperty("googlephotos.server.url", sPhotoLibrary.getUrl());
        System.setProperty("clouddrive.server.url", sCloudDrive.getUrl());
    }

    /**
     * @return the texts of the shown text views below the view, in drawing order
     */
    static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Waits (up to {@link #TIMEOUT_MS}) until the text shows, taps its view (or the nearest
     * clickable parent) and lets the main looper run on.
     */
    static void tap(ActivityCeweFotowelt activity, String text) throws InterruptedException {
        View view = awaitText(activity, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        runLooper(SETTLED);
    }

    /**
     * Waits (up to {@link #TIMEOUT_MS}) until the screen of the type shows.
     */
    static <S> S awaitScreen(ActivityCeweFotowelt activity, Class<S> type) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            AbsUserInterfaceState<?> screen = UIController.getInstance(activity).getCurrentUIS();
            if (type.isInstance(screen) && screen.isAppearead()) {
                return type.cast(screen);
            }
            runLooper(1);
        }
        throw new AssertionError("no " + type.getSimpleName() + " within " + TIMEOUT_MS + " ms, screen: "
                + UIController.getInstance(activity).getCurrentUIS());
    }

    static void runLooper(int turns) throws InterruptedException {
        for (int i = 0; i < turns; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static View findShown(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits (up to {@link #TIMEOUT_MS}) until the text shows and touches the middle of its view
     * (down, then up), as a finger would: for lists that take touches instead of clicks.
     */
    static void touch(ActivityCeweFotowelt activity, String text) throws InterruptedException {
        touch(activity, awaitText(activity, text));
    }

    /**
     * Touches the middle of the view (down, then up) in its window and lets the main looper run on.
     */
    static void touch(ActivityCeweFotowelt activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        runLooper(SETTLED);
    }

    /**
     * Taps the editor's tool button of the bar and waits until the bar shows its items.
     */
    static ViewBarDnD openBar(ActivityCeweFotowelt activity, String button, Class<?> type) throws InterruptedException {
        tap(activity, button);
        ViewBarDnD bar = bar(activity.getWindow().getDecorView(), type);
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; System.currentTimeMillis() < end
                && (bar.getAdapter() == null || bar.getAdapter().getCount() == 0); ) {
            runLooper(1);
        }
        runLooper(10);
        return bar;
    }

    private static ViewBarDnD bar(View view, Class<?> type) {
        if (view instanceof ViewBarDnD && ((ViewBarDnD) view).getBarType() == type) {
            return (ViewBarDnD) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewBarDnD bar = bar(((ViewGroup) view).getChildAt(i), type);
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    /**
     * Presses the bar's item, moves the finger in steps to the point (in the window) and lifts it
     * there, as a user drags an item onto the page.
     */
    static void drag(ActivityCeweFotowelt activity, ViewBarDnD bar, int item, float x, float y) throws InterruptedException {
        MVW_BasicScrollList<?> list = (MVW_BasicScrollList<?>) bar.getDraggableView();
        list.forceScrollToItemByPosition(item);
        // the host draws no frames, so the list hears of its scroll by no scroll listener: its items are laid out anew
        list.getModview().requestLayout();
        runLooper(10);
        View from = list.getModview().getViewByItemId(item);
        int[] at = new int[2];
        from.getLocationInWindow(at);
        float x0 = at[0] + from.getWidth() / 2f;
        float y0 = at[1] + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            runLooper(2);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x - x0) * i / 10, y0 + (y - y0) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        runLooper(SETTLED);
    }

    /**
     * Waits (up to {@link #TIMEOUT_MS}) until the text shows.
     *
     * @return its view
     */
    static View awaitText(ActivityCeweFotowelt activity, String text) throws InterruptedException {
        View view = null;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (view == null && System.currentTimeMillis() < end) {
            runLooper(1);
            view = findShown(activity.getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not shown: " + visibleTexts(activity.getWindow().getDecorView()));
        }
        return view;
    }

    static void screenshot(View view, File png) throws IOException {
        clearDisappearingChildren(view);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Views removed with an animation stay drawn until a frame ends the animation; the host draws
     * no frames, so they are let go before a screenshot.
     */
    private static void clearDisappearingChildren(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                clearDisappearingChildren(group.getChildAt(i));
            }
        }
    }
}
