/*
 * Commits the "multicustomer" customer-group override before the app starts. From the partner
 * choice it then opens the country chooser, touches France and waits for the partner screen, where
 * a partner is tapped by name. The touch helper sends a down and up pair at a view's centre, for
 * lists that react to touches rather than clicks.
 */
package de.brilaro.cewe.cewefotowelt;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_CountryChooser;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.core.collections.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.Locale;

/**
 * From the partner choice the user picks another country of the customer group and gets its
 * partners. In a class (and fork) of its own: the configuration is set before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenCountryChooserTest {
    @Test
    public void anotherCountryListsItsPartners() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        TypedMap configuration = new TypedMap(app.getConfigurationFile());
        // Must be committed before StartScreen.start(), since the partner choice shown at start
        // depends on it.
        configuration.getEntry(CWCCustomization.OVERRIDE_KEYACCOUNT_GROUP).setValue("multicustomer");
        configuration.commit();

        StartScreen.Started started = StartScreen.start();
        StartScreen.tap(started.activity, app.getString(R.string.appsetup_other_country));
        StartScreen.awaitScreen(started.activity, UIS_CountryChooser.class);
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/country-chooser.png"));
        // The country name comes from Locale.FRANCE in the JVM's default locale, and the touch
        // helper looks up a TextView with exactly that text.
        touch(started.activity, Locale.FRANCE.getDisplayCountry());
        StartScreen.awaitScreen(started.activity, UIS_PartnerChoose.class);
        StartScreen.tap(started.activity, "Leclerc Photo");
    }

    /**
     * Taps the shown text with a finger, for the lists that take touches rather than clicks.
     */
    static void touch(ActivityCeweFotowelt activity, String text) {
        View view = StartScreenPartnerChooseTest.find(activity.getWindow().getDecorView(), TextView.class, text);
        // getLocationInWindow gives the view's top-left in window coordinates; adding half the
        // size gives its centre, e.g. a 300x60 view at (100, 200) is touched at (250, 230).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Both events share the down time, and the up comes 50 ms later as one short tap. They go
        // to the decor view so normal dispatch routes them to whatever view lies under the point.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
