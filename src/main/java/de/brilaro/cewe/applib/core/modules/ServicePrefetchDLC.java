package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;

import org.slf4j.LoggerFactory;

import std.services.Services;

/**
 * Makes the downloadable content reachable through the app's data source pool (the resource store
 * holds, e.g., the previews of the design styles) and fetches what every project may need (the
 * default fonts) at start, so the editors have it at hand; tells the startup when this is done
 * ({@link PrefetchingDone}).
 */
public class ServicePrefetchDLC {

    /**
     * Published once the prefetch ended, whether all content could be fetched or not.
     */
    public static class PrefetchingDone {
    }

    /**
     * Blocks until the default fonts are present; a font that cannot be fetched is logged.
     */
    public static void prefetch(Context context, CWResourcesFactory factory, DLCManager dlcManager) {
        try {
            ((AbsApplicationCewe) context.getApplicationContext()).getVFSPool().add(factory.getResources());
            for (String font : dlcManager.getDefault(DLCManager.DLCType.FONT)) {
                try {
                    dlcManager.ensureFont(font).await();
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    LoggerFactory.getLogger(ServicePrefetchDLC.class).warn("cannot prefetch the font {}", font, e);
                }
            }
        } finally {
            Services.provide((AbsApplicationCewe) context.getApplicationContext(), new PrefetchingDone()).start();
        }
    }
}
