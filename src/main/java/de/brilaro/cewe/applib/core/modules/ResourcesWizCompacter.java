package de.brilaro.cewe.applib.core.modules;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.applib.core.ui.UIController;

import java.io.IOException;

import std.concurrent.Progress;
import std.services.Services;

/**
 * Compacts the store of the downloaded resources at start when it has grown into many pack files,
 * and tells the startup when this step is done ({@link ResourcesWizCompactingDone}).
 */
public final class ResourcesWizCompacter {
    /**
     * From this number of pack files on, the store is compacted at start.
     */
    public static final int PACK_FILES_TO_COMPACT = 100;

    /**
     * Published once the resources are cleaned up and compacted (or need no compaction).
     */
    public static class ResourcesWizCompactingDone {
    }

    private ResourcesWizCompacter() {
    }

    public static boolean isCompactingNeeded(WIZDataSource resources) {
        return resources.getWiz().getPackFiles().size() >= PACK_FILES_TO_COMPACT;
    }

    /**
     * Merges the pack files of the store into one.
     */
    public static void compact(WIZDataSource resources, Progress<Float> progress) throws IOException {
        resources.getWiz().truncpack(progress);
    }

    public static void signalCompletion(UIController<?> controller) {
        Services.provide(controller, new ResourcesWizCompactingDone()).start();
    }
}
