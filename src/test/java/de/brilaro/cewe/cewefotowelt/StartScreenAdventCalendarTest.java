/*
 * Checks that the start screen, once the app's configuration has its development mode switched on,
 * offers "Create new advent calendar" and that a tap on it opens the advent calendar editor. The
 * configuration is changed in a @Before method, so it is written before the test starts the app.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.core.collections.TypedMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The development screen's advent calendar opens in its editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenAdventCalendarTest {
    /**
     * Runs before the test method, so the flag is set before StartScreen.start() brings up the
     * start screen.
     */
    @Before
    public void developmentMode() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        // The entry is changed on a map built from the application's configuration file and
        // written back with commit().
        TypedMap configuration = new TypedMap(app.getConfigurationFile());
        configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.DEVELOPMENT_MODE).setBoolean(true);
        configuration.commit();
    }

    @Test
    public void theAdventCalendarOpensInItsEditor() throws Exception {
        StartScreen.Started started = StartScreen.start();
        // The entry is found by its visible English label, as no string resource is used for it
        // here.
        StartScreen.tap(started.activity, "Create new advent calendar");
        StartScreen.awaitScreen(started.activity, UIS_EditorAdventCalendar.class);
    }
}
