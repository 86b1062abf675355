/*
 * Starts the app under Robolectric with development mode switched on in its configuration file,
 * then checks that the first screen shown is the development screen. The configuration is written
 * and committed before StartScreen.start() is called.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.core.collections.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertTrue;

/**
 * The app starts once per process, so this start runs in a test class (and fork) of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenDevelopmentTest {
    @Test
    public void developmentModeStartsWithTheDevelopmentScreen() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        TypedMap configuration = new TypedMap(app.getConfigurationFile());
        configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.DEVELOPMENT_MODE).setBoolean(true);
        // The commit writes the entry back before the start, so the start finds the setting
        // already switched on.
        configuration.commit();

        StartScreen.Started started = StartScreen.start();
        // If the check fails, the message names the screen that did show.
        assertTrue("first screen: " + started.screen, started.screen instanceof UIS_Development);
    }
}
