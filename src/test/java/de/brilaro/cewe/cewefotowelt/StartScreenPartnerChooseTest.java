/*
 * Sets the key account group override to "multicustomer" in the configuration before the app
 * starts, then expects the partner choice to be the first screen, with its partners listed. The
 * code "berlin" is entered in the code dialog, and once the start screen shows, the stored
 * configuration must hold key account id 1001. The find helper here is the view lookup that other
 * start screen tests use too.
 */
package de.brilaro.cewe.cewefotowelt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.collections.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A build for a customer group of several shops starts with the partner choice; a partner code
 * sets the app up for that partner. In a class (and fork) of its own: the configuration is set
 * before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenPartnerChooseTest {
    @Test
    public void partnerCodeOfTheCustomerGroupSetsTheAppUp() throws Exception {
        AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
        TypedMap configuration = new TypedMap(app.getConfigurationFile());
        configuration.getEntry(CWCCustomization.OVERRIDE_KEYACCOUNT_GROUP).setValue("multicustomer");
        configuration.commit();

        StartScreen.Started started = StartScreen.start();
        StartScreen.screenshot(started.activity.getWindow().getDecorView(), new File("target/partner-choose.png"));
        assertTrue("first screen: " + started.screen, started.screen instanceof UIS_PartnerChoose);
        // Both partner names must be among the texts shown at start.
        assertTrue(started.texts.toString(), started.texts.contains("Fotowelt DE") && started.texts.contains("Fotoshop Berlin"));

        StartScreen.tap(started.activity, app.getString(R.string.appsetup_enter_code));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A null text takes the first shown EditText, whatever it holds.
        find(dialog, EditText.class, null).setText("berlin");
        find(dialog, Button.class, app.getString(R.string.button_okay)).performClick();
        StartScreen.awaitScreen(started.activity, UIS_MainStart.class);
        assertFalse("the code dialog is closed", ShadowDialog.getLatestDialog().isShowing());

        // Reads the configuration file again rather than the object written before start, so the
        // check sees what the partner code stored.
        TypedMap stored = new TypedMap(app.getConfigurationFile());
        assertEquals(Integer.valueOf(1001), new CWCXTCIService(stored).getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger());
    }

    /**
     * @return the first shown view of the type below the view (with the text, unless null)
     */
    static <V extends View> V find(View view, Class<V> type, String text) {
        // A view matches when it has the type, it and all its ancestors are visible and attached
        // (isShown), and, unless text is null, its text equals the text exactly; the cast to
        // TextView means a non-null text needs a TextView type.
        if (type.isInstance(view) && view.isShown() && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        // Depth-first, parent before children; a view of the type that is hidden does not match,
        // but its children are still searched. A view that is no ViewGroup skips the loop and
        // gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
