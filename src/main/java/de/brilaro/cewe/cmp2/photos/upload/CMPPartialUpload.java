package de.brilaro.cewe.cmp2.photos.upload;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nullable;

/**
 * The state of an upload. The id of the photo is set once all chunks have arrived; the MD5 hash and
 * size describe the data received.
 */
public class CMPPartialUpload {
    @Nullable
    private final String id;
    @Nullable
    private final String md5Hash;
    private final long filesize;
    private final int width;

    public CMPPartialUpload(JSONObject json) {
        id = json.optString("id", null);
        md5Hash = json.optString("md5Hash", null);
        filesize = json.optLong("filesize", 0);
        width = json.optInt("width", 0);
    }

    public static CMPResponseFactory<CMPPartialUpload> factory() {
        return body -> new CMPPartialUpload(new JSONObject(body));
    }

    /**
     * The id of the created photo, null while the upload is incomplete.
     */
    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getMd5Hash() {
        return md5Hash;
    }

    public long getFilesize() {
        return filesize;
    }

    /**
     * The pixel width of the uploaded photo, 0 when the server gave none.
     */
    public int getWidth() {
        return width;
    }
}
