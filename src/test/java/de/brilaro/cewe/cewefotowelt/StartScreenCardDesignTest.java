package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_DesignChooser;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * From the start screen to a greeting card in a design of the design element server (the app starts
 * once per process, so in a test class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenCardDesignTest {

    /**
     * A design of a category of the design element server opens in the card editor with its areas.
     */
    @Test
    public void aCardDesignOpensWithItsContent() throws Exception {
        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, started.activity.getString(ViewFull_MainStart.getTitleRes(PageType.GREETING_CARDS)));
        StartScreen.tap(started.activity, started.activity.getString(R.string.products_card_folded));
        // the product data names a font for one design of the category that the device lacks
        try (Connection c = UIController.getInstance(started.activity).getCEWE().getModule(CWMResources.class).getFactory()
                .getConnectionPool().getConnection();
             PreparedStatement design = c.prepareStatement("INSERT INTO designs VALUES (?, ?, ?)");
             PreparedStatement font = c.prepareStatement("INSERT INTO design_fonts VALUES (?, ?)")) {
            design.setString(1, "502");
            design.setInt(2, 4001);
            design.setInt(3, 1);
            design.execute();
            font.setString(1, "502");
            font.setString(2, "Missing Script");
            font.execute();
        }
        StartScreen.tap(started.activity, "Birthday");
        StartScreen.awaitText(started.activity, "Balloons");
        assertNull(StartScreen.findShown(started.activity.getWindow().getDecorView(), "Candles"));
        StartScreen.tap(started.activity, "Balloons");
        UIS_EditorCard editor = StartScreen.awaitScreen(started.activity, UIS_EditorCard.class);

        List<String> texts = new ArrayList<>();
        for (Area area : editor.getProject().getModel().get().getGroup(GroupId.Exterior_Front0).getSortedAreas()) {
            AreaHtml html = area.getAbstraction(AreaHtml.class);
            texts.add(html == null ? area.getType().name() : HtmlTextEditorPPM.editHTML(html).getText().trim());
        }
        Collections.sort(texts);
        assertEquals(Arrays.asList("Happy birthday!", "Image"), texts);
        // the card's front as the editor draws it (the engine renders in the background between draws)
        for (int i = 0; i < 5; i++) {
            StartScreen.screenshot(editor.getPrjEngineCtrl().getView(started.activity), new File("target/card-design.png"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        // Back, pressed again after the editor's note, returns from the card to its category's designs
        started.activity.onBackPressed();
        started.activity.onBackPressed();
        StartScreen.awaitScreen(started.activity, UIS_DesignChooser.class);
        StartScreen.awaitText(started.activity, "Birthday");
        StartScreen.awaitText(started.activity, "Balloons");
    }
}
