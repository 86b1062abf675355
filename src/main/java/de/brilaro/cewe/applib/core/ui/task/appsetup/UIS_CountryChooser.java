/*
 * The constructor sets the action bar title, filters the group's entries through getCountries, and
 * hands the result to ViewCountrySelection. The selection callback then picks the next screen
 * through setGoingForward. The next screen is passed as a lambda, so it is only built when the
 * switch happens. Deactivation is matched on the country code alone.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Setup screen for choosing the country among those of the keyaccount group that are not
 * deactivated. A country with partners to choose from (a generic entry) leads to the partner
 * list; any other country, and the country the user came from, completes the setup with the
 * country's keyaccount.
 */
public class UIS_CountryChooser extends AbsUISAppSetup<UIController<?>, WDYActivity> {

    public UIS_CountryChooser(final UIController<?> controller, final KeyaccountGroupProvider.Entry currentEntry,
                              final String keyaccountGroup, final Set<Locale> deactivatedCountries) throws SwitchingException {
        super(controller);
        getActionbarConfigurator().setTitle(R.string.appsetup_choose_country);
        // Applies the title just set.
        getActionbarConfigurator().apply();

        ViewCountrySelection view = new ViewCountrySelection(controller, getContext(),
                getCountries(controller, keyaccountGroup, deactivatedCountries));
        view.setSelectedCallback(entry -> {
            // Matched by keyaccount id. A null currentEntry never matches. Example: the user came
            // from keyaccount 7 and taps a generic entry with id 7, so setup completes instead of
            // opening the partner list again.
            boolean cameFromThisCountry = currentEntry != null && currentEntry.getKeyaccountId() == entry.getKeyaccountId();
            if (entry.isGeneric() && !cameFromThisCountry) {
                // The trailing null is passed on to UIS_PartnerChoose unchanged.
                setGoingForward(() -> new UIS_PartnerChoose(controller, entry, keyaccountGroup, deactivatedCountries, null));
            } else {
                // The selection type is always MANUAL here, because the user picked the country.
                setGoingForward(() -> new UIS_SetupComplete(controller, entry.getLocale(), entry.getKeyaccountId(),
                        AbsAnalyticsCewe.PartnerSelectionType.MANUAL));
            }
            return null;
        });
        // Shown only after the callback is wired, so no tap can arrive unhandled.
        setContentView(view);
    }

    @Override
    public String getName() {
        return "CountryChooser";
    }

    /**
     * Keeps the provider's order. If the group is unknown, the error is logged and an empty list
     * is returned, so the view shows no tiles.
     */
    private static List<KeyaccountGroupProvider.Entry> getCountries(UIController<?> controller, String keyaccountGroup,
                                                                     Set<Locale> deactivatedCountries) {
        List<KeyaccountGroupProvider.Entry> countries = new ArrayList<>();
        try {
            for (KeyaccountGroupProvider.Entry entry : controller.getCEWE().getModule(CWMResources.class).getFactory()
                    .getKeyaccountGroupProvider().getEntries(keyaccountGroup)) {
                if (!isDeactivated(entry.getLocale(), deactivatedCountries)) {
                    countries.add(entry);
                }
            }
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(UIS_CountryChooser.class).error("keyaccount group {} not found", keyaccountGroup, e);
        }
        return countries;
    }

    private static boolean isDeactivated(Locale locale, Set<Locale> deactivatedCountries) {
        // A null set counts as nothing deactivated.
        if (deactivatedCountries != null) {
            for (Locale deactivated : deactivatedCountries) {
                // Only the country part is compared. Example: with de_DE deactivated, an entry
                // en_DE also drops out, since both give "DE".
                if (deactivated.getCountry().equals(locale.getCountry())) {
                    return true;
                }
            }
        }
        return false;
    }
}
