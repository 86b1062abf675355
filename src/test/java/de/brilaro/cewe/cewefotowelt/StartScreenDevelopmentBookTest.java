package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.core.collections.TypedMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertTrue;

/**
 * The development screen's new book (the test book of the shipped product data) opens in the book
 * editor; the app starts once per process, so in a test class (and fork) of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenDevelopmentBookTest {
    @Test
    public void theDevelopmentScreensNewBookOpensInTheBookEditor() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        TypedMap configuration = new TypedMap(app.getConfigurationFile());
        configuration.getEntry(CWMConfiguration.CWCConfigPhotoworld.DEVELOPMENT_MODE).setBoolean(true);
        configuration.commit();

        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, "New Book");
        StartScreen.awaitScreen(started.activity, UIS_EditorPhotobook.class);
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/development-book.png"));

        // its layouts bar offers the shipped layouts for the cover's photo area
        ViewBarDnD bar = StartScreen.openBar(started.activity, started.activity.getString(R.string.pb_button_layouts), AbsBarController.TT_Layouts.class);
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/screenshots/development-book-layouts.png"));
        assertTrue(bar.getAdapter().getCount() > 0);
    }
}
