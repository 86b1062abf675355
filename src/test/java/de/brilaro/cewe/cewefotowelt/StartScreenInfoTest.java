package de.brilaro.cewe.cewefotowelt;


import android.widget.CheckBox;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.junit.Assert.assertEquals;

/**
 * From the side menu: the info screen with the terms, the privacy policy and the licences, and the hotline (the app starts once per process, so in a class and fork of its own).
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
        // About lists the libraries that the build carries with their licences
        a.onBackPressed();
        StartScreen.touch(a, a.getString(R.string.tabs_about_software));
        awaitTextHolding(decor(a), "Android Support Library 28.0.0\n  Apache License, Version 2.0");
        StartScreen.screenshot(decor(a), new File("target/info-about.png"));
        // the hotline shows the partner's phone with its cost and its e-mail
        a.onBackPressed();
        back(a);
        menu(a, R.string.nav_hotline);
        awaitTextHolding(decor(a), "service@example.org\n\nYou can also call us: 01 99 00 12 34*");
        StartScreen.screenshot(decor(a), new File("target/info-hotline.png"));
    }

}
