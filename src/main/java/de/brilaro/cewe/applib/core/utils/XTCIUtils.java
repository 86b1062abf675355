package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.cewe.xtci.XTCIServerData;

/**
 * The XTCI test servers that the management console switches to. Their addresses are settings:
 * the system property "xtci.server.url.&lt;server&gt;"; without it the configured test server is used.
 */
public final class XTCIUtils {
    private XTCIUtils() {
    }

    public static XTCIServerData createTxtci01(Context context) {
        return createTestServer("txtci01");
    }

    public static XTCIServerData createTxtci02(Context context) {
        return createTestServer("txtci02");
    }

    private static XTCIServerData createTestServer(String name) {
        XTCIServerData server = XTCIServerData.fromString(System.getProperty(XTCIServerData.PROPERTY_SERVER_URL + "." + name), false);
        return server != null ? server : XTCIServerData.createTest();
    }
}
