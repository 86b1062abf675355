package de.brilaro.cewe.cmp2.photos.upload;

import javax.annotation.Nonnull;

/**
 * One chunk of an upload: the mime type of the data and its size in bytes.
 */
public class CMPNewChunk {
    @Nonnull
    private final String mimeType;
    private final long size;

    public CMPNewChunk(@Nonnull String mimeType, long size) {
        this.mimeType = mimeType;
        this.size = size;
    }

    @Nonnull
    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }
}
