/*
 * Shows a wait view and converts the chosen locale to a CountryCode. A forked task then stores
 * keyaccount, country and selection type through CWMSetup.finishSetup, and afterwards posts the
 * switch to the start screen onto the main thread. The switch follows a stored setup and a caught
 * IOException alike.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.CountryCode;

import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Locale;

/**
 * Last setup screen: stores the chosen partner (keyaccount, country, how it was chosen) off the
 * main thread and then shows the start screen.
 */
public class UIS_SetupComplete extends AbsUISAppSetup<UIController<?>, WDYActivity> {

    public UIS_SetupComplete(final UIController<?> controller, final Locale locale, final int keyaccountId,
                             final AbsAnalyticsCewe.PartnerSelectionType selectionType) throws SwitchingException {
        super(controller, true, false);
        setContentView(new ViewSetupProgress(getContext(), R.string.setup_wait));
        // Only the locale's country counts; new Locale("de", "AT") yields the code for "AT". A
        // null locale passes a null country on to finishSetup.
        final CountryCode country = locale == null ? null : CountryCode.getByCode(locale.getCountry());
        Forked.fork(() -> {
            try {
                // Runs on the worker task, so storing does not block the main thread.
                CWMSetup.finishSetup(controller.getContext(), controller.getCEWE(), keyaccountId, country, selectionType);
            } catch (IOException e) {
                // The choice is in the configuration in memory; only storing it failed.
                LoggerFactory.getLogger(UIS_SetupComplete.class).error("could not store the setup", e);
            }
            // Screen switches are posted back to the main thread, and this one moves forward.
            main.run(() -> ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, controller));
        });
    }

    @Override
    public String getName() {
        return "SetupComplete";
    }
}
