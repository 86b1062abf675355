/*
 * Points the photo cloud API URL at a FakeCloud, which try-with-resources closes at the end, and
 * commits it before the app starts. It then opens the source settings from the photo selection
 * and, after going back, from a poster editor. Both dialogs must offer the login, and the editor's
 * dialog also shows the cloud's name.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cmp2.FakeCloud;
import de.brilaro.core.collections.TypedMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;

/**
 * The settings of the photo sources, from the photo selection and from the editors' photo bar:
 * the photo cloud of the shipped product data offers its login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenPhotoSettingsTest {
    @Test
    public void theSettingsOfPhotoSelectionAndPhotoBarOfferThePhotoCloudsLogin() throws Exception {
        try (FakeCloud cloud = new FakeCloud()) {
            TypedMap configuration = new TypedMap(((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getConfigurationFile());
            // Set and committed before StartScreen.start(), so the started app reads the cloud URL
            // from the configuration.
            configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.CMP_API_URL_OVERRIDE).setValue(cloud.url());
            configuration.commit();
            ActivityCeweFotowelt a = StartScreen.start().activity;
            StartScreen.tap(a, a.getString(ViewFull_MainStart.getTitleRes(PageType.FOTO)));
            StartScreen.tap(a, a.getString(R.string.fotos));
            StartScreen.awaitScreen(a, UIS_Photoselection.class);
            StartScreen.tap(a, "Settings");
            awaitText(dialog(), a.getString(R.string.button_login));
            // Dismissed so that the editor's settings dialog is the newest one when it is awaited
            // later.
            ShadowDialog.getLatestDialog().dismiss();

            // Two back presses go from the photo selection back to the start screen, which is
            // awaited before the next tap.
            a.onBackPressed();
            a.onBackPressed();
            StartScreen.awaitScreen(a, UIS_MainStart.class);
            StartScreen.tap(a, a.getString(ViewFull_MainStart.getTitleRes(PageType.WALL_ART)));
            StartScreen.tap(a, a.getString(R.string.pl_product_premium_poster));
            // The poster size button is found by the readable print size text that the article
            // provider gives for this article.
            StartScreen.tap(a, UtilProductInfo.getReadablePrintSize(3101, AbsApplicationCewe.getCeweResources(a).getArticleProvider()));
            StartScreen.awaitScreen(a, UIS_EditorPoster.class);
            StartScreen.tap(a, "Settings");
            awaitText(dialog(), a.getString(R.string.vfs_cwcloud));
            awaitText(dialog(), a.getString(R.string.button_login));
            StartScreen.screenshot(dialog(), new File("target/photo-bar-settings.png"));
        }
    }
}
