package de.brilaro.cewe.applib.core.dlc;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.ds.onlineassets.CWClient;

/**
 * Makes the objects through which the app fetches downloadable content (fonts, designs, ...).
 */
public final class DLCManagerFactory {

    private DLCManagerFactory() {
    }

    /**
     * @return a manager over the app's product data that hands fonts to the font module
     */
    public static DLCManager createDLCManager(UIController<?> controller) {
        return new DLCManagerImpl(controller.getCEWE().getModule(CWMResources.class).getFactory(),
                controller.getCEWE().getModule(CWMFonts.class));
    }

    /**
     * @return the client (app, language, keyaccount, server) for the design element server
     */
    public static CWClient createCWClient(Context context) {
        AbsApplicationCewe app = AbsApplicationCewe.getInstance(context);
        CWMConfiguration configuration = app.getCEWEModuleManager().getModule(CWMConfiguration.class);
        XTCIClientData client = new CWCXTCIService(configuration.getConfiguration()).getXTCIClientData();
        return new CWClient(client.getClientId(), app.getCEWEVersionName(), client.getLocale().getLanguage(),
                Integer.toString(client.getKeyaccountId()), configuration.getPhotoworldConfiguration().getDlpServer());
    }

    public static CWClient createCWClient(UIController<?> controller) {
        return createCWClient(controller.getContext());
    }
}
