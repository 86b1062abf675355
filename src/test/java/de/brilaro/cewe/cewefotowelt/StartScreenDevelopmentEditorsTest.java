/*
 * Turns on development mode in a @Before, so the setting is committed before the test starts the
 * app. From the development screen the test taps each create action by its label, waits for the
 * matching editor screen and returns with two Back presses. For the greeting card it also drops a
 * background onto the outer pages and checks that the front and back exterior pages both gain a
 * background area.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.collections.TypedMap;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The development screen's create actions make their projects with the shipped product data and
 * open them in their editors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenDevelopmentEditorsTest {
    @Before
    public void developmentMode() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        TypedMap configuration = new TypedMap(app.getConfigurationFile());
        // The flag is set in the committed configuration, not in memory, so the app reads it when
        // StartScreen.start() runs.
        configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.DEVELOPMENT_MODE).setBoolean(true);
        configuration.commit();
    }

    @Test
    public void theCreateActionsOpenTheirEditors() throws Exception {
        StartScreen.Started started = StartScreen.start();
        // Each row pairs a button label with the editor screen class that tapping it must open;
        // all rows run in order within one app start.
        Object[][] actions = {{"New Postcard FPC52", UIS_EditorPostcard.class}, {"Create Poster 30x90PPP", UIS_EditorPoster.class},
                {"Create WallDeco 30x90AGP", UIS_EditorWallDeco.class}, {"New Photoscreen", UIS_EditorPhotoscreen.class},
                {"Kalendar", UIS_EditorCalendar.class}, {"Create new greeting card", UIS_EditorCard.class},
                {"Create Creative Print", UIS_EditorPrintCreative.class}};
        for (Object[] action : actions) {
            StartScreen.tap(started.activity, (String) action[0]);
            // awaitScreen returns the screen object, so the card editor can be recognised by its
            // type below.
            Object editor = StartScreen.awaitScreen(started.activity, (Class<?>) action[1]);
            if (editor instanceof UIS_EditorCard) {
                // a background dropped on the outside of the card goes to its front and its back
                AbsPrjEngineCtrl<?> engine = ((UIS_EditorCard) editor).getPrjEngineCtrl();
                ProjectDocument card = (ProjectDocument) engine.getData();
                // Item 1 of the backgrounds adapter is applied with APPLY_TO_OUTER_PAGES;
                // setContent must return true for the drop to be accepted.
                assertTrue(engine.setContent(new AdapterBackgrounds(engine.getController(), 1, 0).getItem(1),
                        ViewDragTargets.DropSection.APPLY_TO_OUTER_PAGES));
                // The loop has an empty body: the update step runs the looper once per pass until
                // the back page's background area exists or TIMEOUT_MS passes.
                for (long end = System.currentTimeMillis() + StartScreen.TIMEOUT_MS; System.currentTimeMillis() < end
                        && !card.hasArea("background_" + GroupId.Exterior_Back0.name()); StartScreen.runLooper(1)) {
                }
                // Ten more looper steps run queued work before both exterior areas are checked.
                StartScreen.runLooper(10);
                // Area names are "background_" plus the group id's name, e.g. the front one ends
                // in Exterior_Front0.
                assertTrue(card.hasArea("background_" + GroupId.Exterior_Front0.name()));
                assertTrue(card.hasArea("background_" + GroupId.Exterior_Back0.name()));
            }
            // the editor is left by pressing back twice
            started.activity.onBackPressed();
            started.activity.onBackPressed();
            // Waiting for the development screen again makes sure the next label is tapped there
            // and not in the editor.
            StartScreen.awaitScreen(started.activity, UIS_Development.class);
        }
    }
}
