package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * From the start screen through a product page into the product's editor (the app starts once per
 * process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenEditorTest {
    /**
     * A postcard of the shipped product data.
     */
    private static final int POSTCARD_ARTICLE = 5001;

    @Test
    public void aPostcardOfTheStartScreenOpensInTheEditor() throws Exception {
        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(PageType.POSTCARD)));
        String article = AbsApplicationCewe.getCeweResources(started.activity).getArticleProvider().getName(POSTCARD_ARTICLE);
        StartScreen.tap(started.activity, article);

        StartScreen.awaitScreen(started.activity, UIS_EditorPostcard.class);
    }
}
