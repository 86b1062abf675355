package de.brilaro.cewe.applib.core.modules.cref;

/**
 * Where a campaign reference came from.
 */
public enum CREF_Type {
    /**
     * The store's install referrer.
     */
    UTM,
    /**
     * The attribution service.
     */
    ADJUST,
    /**
     * The file of a stub installer.
     */
    STUB,
    /**
     * A device on which the app came preinstalled.
     */
    TELEKOM_PREINST
}
