package de.brilaro.cewe.cewefotowelt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ProgressBar;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProjectRemote;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import std.services.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the side menu: the workspace's cloud tab, served by the photo cloud's stand-in that the
 * app's setting points at (the app starts once per process, so in a class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenCloudTest {
    @Test
    public void theCloudTabLogsInAndShowsTheCloudsProjects() throws Exception {
        try (FakeCloud cloud = startCloud()) {
            // a postcard in the photo cloud, as the app describes its projects there, with the red
            // preview that its push from another device uploaded
            Bitmap preview = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            preview.eraseColor(Color.RED);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            preview.compress(Bitmap.CompressFormat.PNG, 100, png);
            cloud.contents.put("pv-p1", png.toByteArray());
            cloud.addProject("p1").put("previewId", "pv-p1").put("clientMetaInfo", new JSONObject().put("id", "p1").put("title", "Book p1").put("type", "cwpostcard").toString());
            ActivityCeweFotowelt a = StartScreen.start().activity;
            StartScreen.tap(a, a.getString(ViewFull_MainStart.getTitleRes(PageType.POSTCARD)));
            StartScreen.tap(a, AbsApplicationCewe.getCeweResources(a).getArticleProvider().getName(5001));
            StartScreen.awaitScreen(a, UIS_EditorPostcard.class);
            menu(a, R.string.nav_open);
            StartScreen.awaitScreen(a, UIS_Workspace.class);
            StartScreen.touch(a, a.getString(R.string.vfs_cwcloud));
            awaitText(decor(a), a.getString(R.string.checkout_cmp_register));
            // the online check's spinner is gone once its answer shows the login form
            assertNull(find(decor(a), v -> v instanceof ProgressBar && v.isShown()));
            findHint(decor(a), a.getString(R.string.form_register_entermail)).setText("me@example.org");
            // a wrong password, corrected in the form that shows again after the message
            findHint(decor(a), a.getString(R.string.checkout_login_password)).setText("wrong");
            clickButton(decor(a), a.getString(R.string.login));
            StartScreenPrintsTest.tapInWindows(a.getString(android.R.string.ok));
            findHint(decor(a), a.getString(R.string.checkout_login_password)).setText(FakeCloud.PASSWORD);
            clickButton(decor(a), a.getString(R.string.login));
            awaitText(decor(a), "Book p1");
            // its tile shows that preview
            Bitmap tile = StartScreenPrintsTest.projectPicture(a, ViewProjectRemote.class);
            assertEquals(Color.RED, tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2));
            assertEquals(2, java.util.Collections.frequency(cloud.requests, "POST account/session"));

            // the postcard is pushed (as the order's cloud offer does), removed from the device and
            // pulled back from the cloud's list
            UIController ui = UIController.getInstance(a);
            String local = ui.getWorkspace().getFolder().list((dir, name) -> !name.startsWith("."))[0];
            UtilServiceProjects.push(local, a, AbsApplicationCewe.getAnalytics(a), ui.getCEWE().getModule(CWMResources.class).getFactory(),
                    a.getCacheDir(), false, new CMPNewProject.OpsOrderData("order-1", null, 0), null);
            JSONObject pushed = null;
            for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; pushed == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
                java.util.List<JSONObject> done = pushed(cloud);
                pushed = done.isEmpty() ? null : done.get(0);
            }
            assertNotNull("no project pushed: " + cloud.requests, pushed);
            // the tab lists it, with its state, while its local copy is there
            StartScreen.touch(a, a.getString(R.string.workspace_on_this_device));
            StartScreen.touch(a, a.getString(R.string.vfs_cwcloud));
            awaitText(decor(a), a.getString(R.string.online_projects_state_up_to_date));
            StartScreen.screenshot(decor(a), new java.io.File("target/cloud-tab.png"));
            Services.runOnce(a, ServiceProjects.class, (ServiceProjects service) -> service.delete(local, false));
            assertEquals(0, awaitProjects(ui, 0).length);
            StartScreen.touch(a, pushed.getString("title"));
            assertEquals(1, awaitProjects(ui, 1).length);
            // after log out the tab shows the login form
            clickButton(decor(a), a.getString(R.string.sc_button_logout));
            StartScreen.touch(a, a.getString(R.string.vfs_cwcloud));
            awaitText(decor(a), a.getString(R.string.checkout_cmp_register));
        }
    }

    /**
     * The photo cloud's stand-in, which the app's setting points at (before the app starts).
     */
    static FakeCloud startCloud() throws java.io.IOException {
        FakeCloud cloud = new FakeCloud();
        TypedMap configuration = new TypedMap(((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile());
        configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.CMP_API_URL_OVERRIDE).setValue(cloud.url());
        configuration.commit();
        return cloud;
    }

    /**
     * The projects that the photo cloud holds with their files (pushed whole: unlocked).
     */
    static java.util.List<JSONObject> pushed(FakeCloud cloud) {
        java.util.List<JSONObject> pushed = new java.util.ArrayList<>();
        synchronized (cloud) {
            for (JSONObject p : cloud.projects.values()) {
                if (!p.has("lockId") && !cloud.files.get(p.getString("id")).isEmpty()) {
                    pushed.add(p);
                }
            }
        }
        return pushed;
    }

    /**
     * Waits until the device holds the number of projects; their ids.
     */
    private static String[] awaitProjects(UIController ui, int count) throws InterruptedException {
        String[] ids = null;
        for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; (ids == null || ids.length != count) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            ids = ui.getWorkspace().getFolder().list((dir, name) -> !name.startsWith("."));
        }
        return ids;
    }
}
