package de.brilaro.cewe.applib.core.ui.task;

import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * What the partner selection proposes: the country of the device if the keyaccount group serves
 * it, else the first country that the group serves.
 */
public final class UtilCountrySelection {

    private UtilCountrySelection() {
    }

    private static KeyaccountGroupProvider getProvider(UIController<?> controller) {
        return controller.getCEWE().getModule(CWMResources.class).getFactory().getKeyaccountGroupProvider();
    }

    /**
     * @return the locale to propose, or null if the group serves no country that is not
     * deactivated
     */
    public static Locale getDefaultLocaleForPartnerSelection(UIController<?> controller, String keyaccountGroup,
                                                             Set<Locale> deactivatedCountries) {
        List<KeyaccountGroupProvider.Entry> entries;
        try {
            entries = getProvider(controller).getEntries(keyaccountGroup);
        } catch (EntityNotFoundException e) {
            return null;
        }
        String deviceCountry = Locale.getDefault().getCountry();
        Locale first = null;
        for (KeyaccountGroupProvider.Entry entry : entries) {
            if (isDeactivated(entry.getLocale(), deactivatedCountries)) {
                continue;
            }
            if (entry.getLocale().getCountry().equals(deviceCountry)) {
                return entry.getLocale();
            }
            if (first == null) {
                first = entry.getLocale();
            }
        }
        return first;
    }

    private static boolean isDeactivated(Locale locale, Set<Locale> deactivatedCountries) {
        for (Locale deactivated : deactivatedCountries) {
            if (deactivated.getCountry().equals(locale.getCountry())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the group's entry for the locale, or null if there is none
     */
    public static KeyaccountGroupProvider.Entry getDefaultEntryForPartnerSelection(String keyaccountGroup, UIController<?> controller,
                                                                                  Locale locale) {
        if (locale == null) {
            return null;
        }
        try {
            return getProvider(controller).getEntry(keyaccountGroup, locale);
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    /**
     * @return true if the build serves several partners rather than one customer
     */
    public static boolean isMulticustomer(UIController<?> controller, CWMCustomization customization) {
        return !customization.isSingleCustomer();
    }
}
