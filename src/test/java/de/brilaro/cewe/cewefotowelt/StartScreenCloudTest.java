package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;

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
        try (FakeCloud cloud = new FakeCloud()) {
            // a postcard in the photo cloud, as the app describes its projects there
            cloud.addProject("p1").put("clientMetaInfo", new JSONObject().put("id", "p1").put("title", "Book p1").put("type", "cwpostcard").toString());
            TypedMap configuration = new TypedMap(((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile());
            configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.CMP_API_URL_OVERRIDE).setValue(cloud.url());
            configuration.commit();
            ActivityCeweFotowelt a = StartScreen.start().activity;
            menu(a, R.string.nav_open);
            StartScreen.awaitScreen(a, UIS_Workspace.class);
            touch(decor(a), a.getString(R.string.vfs_cwcloud));
            awaitText(decor(a), a.getString(R.string.checkout_cmp_register));
            findHint(decor(a), a.getString(R.string.form_register_entermail)).setText("me@example.org");
            findHint(decor(a), a.getString(R.string.checkout_login_password)).setText(FakeCloud.PASSWORD);
            clickButton(decor(a), a.getString(R.string.login));
            awaitText(decor(a), "Book p1");
        }
    }
}
