package de.brilaro.cewe.cmp2.photos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;

/**
 * This class represents a photo from the cloud media provider
 */
public class CMPPhoto {

    /**
     * id, name, width, height, timestamp and mimeType are required; a missing one throws
     * JSONException.
     */
    @Nonnull
    private String id;
    @Nonnull
    private String name;

    private int width;
    private int height;
    @Nullable
    private String originalFilename;
    private long timestamp;
    private long tsChanged;

    @Nonnull
    private String mimeType;

    @Nullable
    private Integer rating;

    private long duration;
    @Nullable
    private String avgHexColor;

    @Nonnull
    private List<String> videoResolutions = new ArrayList<>();

    @Nullable
    private String md5Hash;
    @Nullable
    private Long filesize;

    /**
     * Creates the internal object based on json input.
     *
     * @param json the json used for object creation
     * @throws JSONException
     */
    public CMPPhoto(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        width = json.getInt("width");
        height = json.getInt("height");
        originalFilename = json.optString("originalFilename", null);
        timestamp = json.getLong("timestamp");
        // A missing tsChanged takes API.MISSING_TIMESTAMP_DEFAULT, and that value then flows into
        // both DTLastMod and DTRevision in asDTO.
        tsChanged = json.optLong("tsChanged", API.MISSING_TIMESTAMP_DEFAULT);
        mimeType = json.getString("mimeType");

        // Null only when the key is absent. A present but non-int rating throws JSONException.
        rating = json.has("rating") ? json.getInt("rating") : null;

        // Missing duration reads as 0, which is also what images get.
        duration = json.optLong("duration", 0);
        avgHexColor = json.optString("avgHexColor", null);
        md5Hash = json.optString("md5Hash", null);
        // -1 marks a missing filesize, so a sent value of -1 is also stored as null.
        filesize = json.optLong("filesize", -1);
        filesize = (filesize == -1) ? null : filesize;

        // Entries are appended to the list created at field initialisation. Without the key the
        // list stays empty, never null.
        if (json.has("videoResolutions")) {
            JSONArray jsonResolutions = json.getJSONArray("videoResolutions");
            for (int i = 0; i < jsonResolutions.length(); i++) {
                videoResolutions.add(jsonResolutions.getString(i));
            }
        }
    }

    /**
     * @return factory method to get {@link CMPPhoto}s from cmp response
     */
    @Nonnull
    public static CMPResponseFactory<List<CMPPhoto>> listFactory() {
        return response -> {
            JSONObject json = new JSONObject(response);
            // Needs a top-level "photos" array. Unlike albums, no entries are filtered; order is
            // kept and one malformed entry fails the whole list.
            JSONArray jPhotos = json.getJSONArray("photos");
            List<CMPPhoto> photos = new ArrayList<>();
            for (int i = 0; i < jPhotos.length(); i++) {
                photos.add(new CMPPhoto(jPhotos.getJSONObject(i)));
            }
            return photos;
        };
    }

    /**
     * @return factory method to get a {@link CMPPhoto} from cmp response
     */
    @Nonnull
    public static CMPResponseFactory<CMPPhoto> factory() {
        return response -> new CMPPhoto(new JSONObject(response));
    }

    /**
     * The (backend-) id of the {@link CMPPhoto}.
     *
     * @return
     */
    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * The name of the {@link CMPPhoto}.
     *
     * @return
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * The width of the {@link CMPPhoto}.
     *
     * @return
     */
    public int getWidth() {
        return width;
    }

    /**
     * The height of the {@link CMPPhoto}.
     *
     * @return
     */
    public int getHeight() {
        return height;
    }

    /**
     * The timestamp of the {@link CMPPhoto} in millis.
     *
     * @return
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the timestamp ({@link CMPPhoto#getTimestamp}) as {@link DateTime} in UTC.
     *
     * @return
     */
    public DateTime getTimestampAsDateTime() {
        return DateTime.forInstant(timestamp, API.UTC);
    }

    /**
     * The tsChanged of the {@link CMPPhoto}. This represents the last modification date of the {@link CMPPhoto} in millis.
     *
     * @return
     */
    public long getTsChanged() {
        return tsChanged;
    }

    /**
     * Returns the tsChanged ({@link CMPPhoto#getTsChanged}) as {@link DateTime} in UTC. This represents the last modification date of the {@link CMPPhoto}.
     *
     * @return
     */
    public DateTime getTsChangedAsDateTime() {
        return DateTime.forInstant(tsChanged, API.UTC);
    }

    /**
     * The mimeType of the {@link CMPPhoto}.
     *
     * @return
     */
    @Nonnull
    public String getMimeType() {
        return mimeType;
    }

    /**
     * The rating of the {@link CMPPhoto}, or {@code null} if not present.
     *
     * @return
     */
    @Nullable
    public Integer getRating() {
        return rating;
    }

    /**
     * The duration of the video, 0 if not present.
     *
     * @return
     */
    public long getDuration() {
        return duration;
    }

    /**
     * The average colour as hex string, or {@code null} if not present.
     *
     * @return
     */
    @Nullable
    public String getAvgHexColor() {
        return avgHexColor;
    }

    /**
     * The list of video resolutions, empty if none are given.
     *
     * @return
     */
    @Nonnull
    public List<String> getVideoResolutions() {
        // Returns the internal list itself, so changes by callers alter this photo.
        return videoResolutions;
    }

    /**
     * Creates a {@link DTO} from the {@link CMPPhoto}
     */
    public Result<DTO, DSErr> asDTO(@Nullable Id albumId) {
        DTOBuilder builder = DTO.define("cwcloud");
        builder.put(DTId.class, new DTId(Id.create("cwcloud", DataSourceCeweMyPhotos.PHOTO_ID.getLastSegment(), String.valueOf(getId()))));
        builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
        // Last-mod and revision both come from tsChanged, while taken-at comes from timestamp. All
        // of them are read back in UTC.
        builder.put(DTLastMod.class, new DTLastMod(getTsChangedAsDateTime().getMilliseconds(API.UTC)));
        builder.put(DTTakenAt.class, new DTTakenAt(getTimestampAsDateTime().getMilliseconds(API.UTC)));
        builder.put(DTDisplayName.class, new DTDisplayName(getName()));

        if (md5Hash != null) {
            builder.put(DTHashMD5.class, new DTHashMD5(md5Hash));
        }

        if (filesize != null) {
            long size = filesize;
            builder.put(DTBlobSize.class, new DTBlobSize(new Long(size)));
        }


        // The album becomes the parent only when albumId has a non-empty last segment. Otherwise
        // EVENT_ID itself is used as the parent.
        if (albumId != null && albumId.getLastSegment() != null && albumId.getLastSegment().length() > 0) {
            builder.put(DTParentId.class, new DTParentId(Id.create("cwcloud", DataSourceCeweMyPhotos.EVENT_ID.getLastSegment(), String.valueOf(albumId.getLastSegment()))));
        } else {
            builder.put(DTParentId.class, new DTParentId(DataSourceCeweMyPhotos.EVENT_ID));
        }

        builder.put(DTRevision.class, new DTRevision(String.valueOf(getTsChangedAsDateTime().getMilliseconds(API.UTC))));
        // Prefix check is case-sensitive: "video/mp4" maps to Video, while "Video/mp4", unknown or
        // empty types map to Image.
        if (getMimeType().startsWith("video")) {
            builder.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Video));
        } else {
            builder.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image));
        }
        //sets the actual dimension of the photo.
        builder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(getWidth(), getHeight())));

        return Result.ok(builder.create());
    }

    /**
     * Returns the filesize. Can contain null-value
     *
     * @return
     */
    @Nullable
    public Long getFilesize() {
        return filesize;
    }

    /**
     * The md5 hash. Can contain null-value
     *
     * @return
     */
    @Nullable
    public String getMD5Hash() {
        return md5Hash;
    }

    /**
     * Null when the backend sent no originalFilename.
     */
    public @Nullable String getOriginalFilename(){
        return originalFilename;
    }
}
