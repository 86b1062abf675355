package de.brilaro.cewe.cewefotowelt;

import android.view.View;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.core.collections.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.junit.Assert.assertEquals;

/**
 * From the side menu: a new customer registers with the photo cloud (its stand-in) in the
 * workspace's cloud tab and logs in with the form that shows again (the app starts once per process, so in a class and fork
 * of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenCloudRegisterTest {
    @Test
    public void theCloudTabRegistersANewCustomer() throws Exception {
        try (FakeCloud cloud = new FakeCloud()) {
            TypedMap configuration = new TypedMap(((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile());
            configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.CMP_API_URL_OVERRIDE).setValue(cloud.url());
            configuration.commit();
            ActivityCeweFotowelt a = StartScreen.start().activity;
            menu(a, R.string.nav_open);
            StartScreen.awaitScreen(a, UIS_Workspace.class);
            StartScreen.touch(a, a.getString(R.string.vfs_cwcloud));
            findHint(decor(a), a.getString(R.string.form_register_entermail)).setText("new@example.org");
            findHint(decor(a), a.getString(R.string.checkout_login_password)).setText("secret12");
            clickButton(decor(a), a.getString(R.string.checkout_cmp_register));
            // the registration form comes with the e-mail and password
            awaitText(dialog(), a.getString(R.string.tabs_agb));
            View form = dialog();
            findHint(form, a.getString(R.string.checkout_cmp_salutation)).setText("Ms");
            findHint(form, a.getString(R.string.checkout_address_first_name)).setText("Erika");
            findHint(form, a.getString(R.string.checkout_address_last_name)).setText("Muster");
            clickButton(form, a.getString(R.string.checkout_cmp_register));
            // registered, the login form shows again with them and logs in
            StartScreenPrintsTest.tapInWindows(a.getString(android.R.string.ok));
            clickButton(decor(a), a.getString(R.string.login));
            awaitText(decor(a), a.getString(R.string.workspace_cmp_logged_in, 0));
            assertEquals("secret12", cloud.users.get("new@example.org"));
        }
    }
}
