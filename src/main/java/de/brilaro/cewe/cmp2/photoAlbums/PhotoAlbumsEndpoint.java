package de.brilaro.cewe.cmp2.photoAlbums;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The customer's photo albums (no calls of it are used by the app yet).
 */
public class PhotoAlbumsEndpoint extends APIEndpoint {
    public PhotoAlbumsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }
}
