/*
 * Taps from the start screen into wall art, then the Alu-Dibond print, then the size label
 * computed for article 8193 from the article provider. It passes only if the wall decoration
 * editor screen then appears.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Wall art offers the wall decorations of the shipped product data, and one opens in its editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenWallDecoTest {
    /**
     * An AluDibond print of the shipped product data.
     */
    private static final int ALU_DIBOND_ARTICLE = 8193;

    @Test
    public void anAluDibondPrintOfWallArtOpensInTheEditor() throws Exception {
        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(PageType.WALL_ART)));
        // R is not imported here, so it resolves to this package's R class.
        StartScreen.tap(started.activity, started.activity.getString(R.string.pl_product_alu_dibond_print));
        // The size label is computed from the article number and the resources' article provider,
        // so the text tapped follows the product data rather than a fixed string.
        StartScreen.tap(started.activity, UtilProductInfo.getReadablePrintSize(ALU_DIBOND_ARTICLE,
                AbsApplicationCewe.getCeweResources(started.activity).getArticleProvider()));
        StartScreen.awaitScreen(started.activity, UIS_EditorWallDeco.class);
    }
}
