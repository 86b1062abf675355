package de.brilaro.cewe.applib_book;

import de.brilaro.cewe.applib_book.utils.UtilPhotobook;

/**
 * Setup of the photo book library, run once the app's modules are up.
 */
public final class applib_book {

    private applib_book() {
    }

    /**
     * Wires the library's entries of the management console (the design style test).
     */
    public static void setup() {
        UtilPhotobook.setupManagementConsole();
    }
}
