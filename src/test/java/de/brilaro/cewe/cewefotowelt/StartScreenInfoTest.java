package de.brilaro.cewe.cewefotowelt;


import android.widget.CheckBox;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.junit.Assert.assertEquals;

/**
 * From the side menu: the info screen with the terms and the privacy policy (the app starts once per process, so in a class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenInfoTest {
    @Test
    public void infoShowsTermsPrivacyPolicyAndItsTrackingSwitch() throws Exception {
        ActivityCeweFotowelt a = StartScreen.start().activity;
        menu(a, R.string.nav_info);
        StartScreen.touch(a, a.getString(R.string.tabs_agb));
        awaitTextHolding(decor(a), "These terms apply to all orders placed with");
        a.onBackPressed();
        StartScreen.touch(a, a.getString(R.string.tabs_privacy_policy));
        awaitTextHolding(decor(a), "keeps your address and orders only to deliver your products");
        CheckBox tracking = (CheckBox) find(decor(a), v -> v instanceof CheckBox && v.isShown());
        boolean was = tracking.isChecked();
        tracking.performClick();
        assertEquals(!was, UIController.getInstance(a).getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getTrackingEnabled());
    }

}
