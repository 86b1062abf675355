package de.brilaro.cewe.cmp2.photos.upload;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * Announces an upload: its id (chosen by the client), the size of the file, the size of the chunks
 * it will be sent in and the file name.
 */
public class CMPNewUpload {
    @Nonnull
    private final String id;
    private final long filesize;
    private final long chunkSize;
    @Nonnull
    private final String filename;

    public CMPNewUpload(@Nonnull String id, long filesize, long chunkSize, @Nonnull String filename) {
        this.id = id;
        this.filesize = filesize;
        this.chunkSize = chunkSize;
        this.filename = filename;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("filesize", filesize);
        json.put("chunkSize", chunkSize);
        json.put("filename", filename);
        return json;
    }
}
