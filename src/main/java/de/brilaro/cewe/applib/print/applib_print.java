package de.brilaro.cewe.applib.print;

import android.content.Context;

/**
 * Setup of the print library, run by the activity once the app's modules are up.
 */
public final class applib_print {

    private applib_print() {
    }

    /**
     * The print library holds nothing that must be prepared in advance: its article filters and
     * the photo machine orders are read where they are first needed (UtilXtciPrintArticles,
     * DfmOrderManager), so there is nothing to do here.
     */
    public static void setup(Context context) {
    }
}
