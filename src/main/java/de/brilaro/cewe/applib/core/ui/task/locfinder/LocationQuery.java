package de.brilaro.cewe.applib.core.ui.task.locfinder;

import de.brilaro.cewe.xtci.CWCXTCIService;

/**
 * What a location search looks for: the stores of the partner, or the stores with a printer on
 * site, with the order server settings to ask.
 */
public final class LocationQuery {
    public enum Kind {
        STORES, PRINTERS
    }

    private final Kind           mKind;
    private final CWCXTCIService mConfig;

    private LocationQuery(Kind kind, CWCXTCIService config) {
        mKind = kind;
        mConfig = config;
    }

    public static LocationQuery queryStores(CWCXTCIService config) {
        return new LocationQuery(Kind.STORES, config);
    }

    public static LocationQuery queryPrinters(CWCXTCIService config) {
        return new LocationQuery(Kind.PRINTERS, config);
    }

    public Kind getKind() {
        return mKind;
    }

    public CWCXTCIService getConfig() {
        return mConfig;
    }
}
