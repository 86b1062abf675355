package de.brilaro.cewe.cewefotowelt;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static de.brilaro.cewe.cewefotowelt.StartScreenSideMenuTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the side menu: the account (the app starts once per process, so in a class and fork of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartScreenAccountTest {
    @Test
    public void accountLogsInChangesBillingStoreAndNewsletterAndLogsOut() throws Exception {
        ActivityCeweFotowelt a = StartScreen.start().activity;
        menu(a, R.string.nav_account);
        awaitText(dialog(), a.getString(R.string.login));
        EditText login = findHint(dialog(), a.getString(R.string.form_register_entermail));
        EditText password = findHint(dialog(), a.getString(R.string.checkout_login_password));
        // an empty e-mail field is refused
        login.setText("");
        clickButton(dialog(), a.getString(R.string.login));
        assertEquals(a.getString(R.string.login_mail_invalid), String.valueOf(login.getError()));
        login.setText("demo@example.org");
        password.setText("demo");
        clickButton(dialog(), a.getString(R.string.login));
        awaitText(decor(a), a.getString(R.string.my_account_change_billing_address));
        // the billing address: a new street is saved with the order server
        StartScreen.touch(a, a.getString(R.string.my_account_change_billing_address));
        awaitText(decor(a), "Hauptstr. 1");
        ((EditText) find(decor(a), v -> v instanceof EditText && "Hauptstr. 1".contentEquals(((EditText) v).getText()))).setText("Hauptstr. 2");
        clickButton(decor(a), a.getString(R.string.my_account_change_billing_address_save_text));
        StartScreen.touch(a, a.getString(R.string.my_account_change_billing_address));
        awaitText(decor(a), "Hauptstr. 2");
        a.onBackPressed();
        // the store: the user lets the store finder locate the device, picks one of the order server's stores, and the greeting shows it
        StartScreen.touch(a, "OK"); // the billing change's saved message
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StartScreen.touch(a, a.getString(R.string.my_account_overview_change_last_shop));
        StartScreenPrintsTest.tapInWindows("Photo Paris Centre");
        clickButton(dialog(), a.getString(R.string.my_account_change_last_store_button_text));
        awaitText(decor(a), "Photo Paris Centre");
        StartScreen.screenshot(decor(a), new File("target/account-store.png"));
        // the newsletter: subscribed and saved
        StartScreen.touch(a, a.getString(R.string.my_account_page_newsletter));
        find(decor(a), v -> v instanceof CheckBox && v.isShown()).performClick();
        clickButton(decor(a), a.getString(R.string.my_account_newsletter_save_text));
        awaitText(decor(a), a.getString(R.string.my_account_page_newsletter));
        // logging out leaves the account
        StartScreen.touch(a, a.getString(R.string.my_account_logout_button_text));
        clickButton(decor(a), a.getString(R.string.my_account_logout_button_text));
        StartScreen.awaitScreen(a, UIS_MainStart.class);
        // a customer without a billing address sees the overview, greeted without a name
        StartScreen.sOrderServer.addUser("new@example.org", "secret");
        menu(a, R.string.nav_account);
        findHint(dialog(), a.getString(R.string.form_register_entermail)).setText("new@example.org");
        findHint(dialog(), a.getString(R.string.checkout_login_password)).setText("secret");
        clickButton(dialog(), a.getString(R.string.login));
        awaitText(decor(a), a.getString(R.string.my_account_overview_greeting_text, ""));
        awaitText(decor(a), a.getString(R.string.my_account_change_billing_address));
        StartScreen.screenshot(decor(a), new File("target/account-no-address.png"));
    }
}
