/*
 * Holds the description of a file to be stored in a project and turns it into the JSON sent as the
 * file's info part. Title, size and mime type are also read back to build the data part of the
 * upload.
 */
package de.brilaro.cewe.cmp2.projects.files;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * Describes a file to be stored in a project: its title (name), the folder and content id it
 * belongs to, the order it was made for, its size and mime type.
 */
public class CMPNewFile {
    /**
     * Used by the five-argument constructor when the caller gives no mime type.
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    @Nonnull
    private final String title;
    @Nonnull
    private final String folder;
    @Nonnull
    private final String contentId;
    @Nonnull
    private final String orderId;
    private final long filesize;
    @Nonnull
    private final String mimeType;

    public CMPNewFile(@Nonnull String title, @Nonnull String folder, @Nonnull String contentId, @Nonnull String orderId, long filesize, @Nonnull String mimeType) {
        this.title = title;
        this.folder = folder;
        this.contentId = contentId;
        this.orderId = orderId;
        this.filesize = filesize;
        this.mimeType = mimeType;
    }

    public CMPNewFile(@Nonnull String title, @Nonnull String folder, @Nonnull String contentId, @Nonnull String orderId, long filesize) {
        // Delegates to the full constructor, so both constructors set all six fields.
        this(title, folder, contentId, orderId, filesize, DEFAULT_MIME_TYPE);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("folder", folder);
        json.put("contentId", contentId);
        json.put("orderId", orderId);
        // The size is written as a JSON number, and all six keys are always written, so an empty
        // orderId is sent as an empty string rather than left out.
        json.put("filesize", filesize);
        json.put("mimeType", mimeType);
        return json;
    }

    @Nonnull
    public String getTitle() {
        return title;
    }

    public long getFilesize() {
        return filesize;
    }

    @Nonnull
    public String getMimeType() {
        return mimeType;
    }
}
