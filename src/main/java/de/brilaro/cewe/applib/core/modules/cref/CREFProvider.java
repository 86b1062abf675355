package de.brilaro.cewe.applib.core.modules.cref;

import de.brilaro.cewe.xtci.CREF;

/**
 * A source of the campaign reference (CREF) that brought the user to the app.
 */
public interface CREFProvider {

    /**
     * @return the reference, or null if this source has none
     */
    CREF getCREF() throws Exception;
}
