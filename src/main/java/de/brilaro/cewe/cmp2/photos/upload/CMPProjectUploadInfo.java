package de.brilaro.cewe.cmp2.photos.upload;

import de.brilaro.cewe.cmp2.EndpointCall;

import javax.annotation.Nonnull;

/**
 * The locked project an upload goes into: its id (query parameter) and lock id (header).
 */
public class CMPProjectUploadInfo {
    @Nonnull
    private final String projectId;
    @Nonnull
    private final String lockId;

    public CMPProjectUploadInfo(@Nonnull String projectId, @Nonnull String lockId) {
        this.projectId = projectId;
        this.lockId = lockId;
    }

    EndpointCall addTo(EndpointCall call) {
        return call.query("projectId", projectId).header("lockId", lockId);
    }
}
