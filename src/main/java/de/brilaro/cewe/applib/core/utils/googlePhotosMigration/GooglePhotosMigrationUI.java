package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;

/**
 * The app side of the move from the retired online albums service to Google Photos.
 */
public final class GooglePhotosMigrationUI {
    private GooglePhotosMigrationUI() {
    }

    /**
     * Searches the projects for album photos (once) and collects the metadata of those not known
     * yet, so that a later migration can pair them with Google Photos items. Runs off the main
     * thread.
     */
    public static void doBackgroundPreparation(Context context) throws InterruptedException {
        GooglePhotosMigration migration = new GooglePhotosMigration(context, AbsApplicationCewe.getDatasourcePool(context), true);
        if (migration.loadRequiredPicasaFiles().isEmpty()) {
            return;
        }
        migration.collectMissingMetadata();
    }
}
