package de.brilaro.cewe.cmp2.photoAlbums;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;

/**
 * Album read from backend JSON. id, type, photoCount, tsCreated and linked are required; a missing
 * one throws JSONException and aborts the whole parse.
 */
public class CMPAlbum {

    @Nonnull
    private String id;
    @Nullable
    private String name;
    @Nullable
    private String coverPhotoId;
    @Nonnull
    private String type;
    private int photoCount;
    private long tsCreated;
    private boolean linked;

    @Nullable
    private Long startDate;

    /**
     * Creates the internal object based on json input.
     *
     * @param json the json used for object creation
     * @throws JSONException
     */
    public CMPAlbum(JSONObject json) throws JSONException {
        id = json.getString("id");
        // A missing name stays null, which makes asDTO fall back to a date as the display name.
        name = json.optString("name", null);
        coverPhotoId = json.optString("coverPhotoId", null);
        type = json.getString("type");
        photoCount = json.getInt("photoCount");
        tsCreated = json.getLong("tsCreated");
        linked = json.getBoolean("linked");

        // -1 marks a missing startDate, so a start date of exactly -1 is also stored as null.
        long start = json.optLong("startDate", -1);
        if (start != -1)
            startDate = start;
        else
            startDate = null;

    }

    /**
     * @return factory method to create this object from cmp response
     */
    @Nonnull
    public static CMPResponseFactory<CMPAlbum> factory() {
        return (response) -> new CMPAlbum(new JSONObject(response));
    }

    /**
     * @return factory method to create a list of album objects from cmp response
     */
    @Nonnull
    public static CMPResponseFactory<List<CMPAlbum>> listFactory() {
        return (response) -> {
            // Needs a top-level "albums" array. Albums with a photoCount of 0 or less are dropped,
            // so the result can be shorter than the array. The order is kept, and one malformed
            // entry fails the whole list.
            JSONArray jAlbums = new JSONObject(response).getJSONArray("albums");
            List<CMPAlbum> albums = new ArrayList<>();
            CMPAlbum album;
            for (int i = 0; i < jAlbums.length(); i++) {
                album = new CMPAlbum(jAlbums.getJSONObject(i));

                // Albums without any photo are filtered out here.
                if (album.getPhotoCount() > 0) {
                    albums.add(album);
                }
            }
            return albums;
        };
    }

    /**
     * The (backend-) id of the {@link CMPAlbum}.
     *
     * @return
     */
    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * The name of the {@link CMPAlbum}.
     *
     * @return
     */
    @Nullable
    public String getName() {
        return name;
    }

    /**
     * Returns the id of the cover photo for this {@link CMPAlbum} or {@code null}, if there is no cover photo.
     *
     * @return
     */
    @Nullable
    public String getCoverPhotoId() {
        return coverPhotoId;
    }

    /**
     * The type of the {@link CMPAlbum}.
     *
     * @return
     */
    @Nonnull
    public String getType() {
        return type;
    }

    /**
     * Number of photos in the {@link CMPAlbum}.
     *
     * @return
     */
    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Creation time of the album.
     *
     * @return
     */
    public long getTsCreated() {
        return tsCreated;
    }

    /**
     * Returns the timestamp ({@link CMPAlbum#getTsCreated}) as {@link DateTime} in UTC.
     *
     * @return
     */
    public DateTime getTsCreatedAsDateTime() {
        return DateTime.forInstant(tsCreated, API.UTC);
    }

    /**
     * The startDate of the {@link CMPAlbum}.
     *
     * @return
     */
    @Nullable
    public Long getStartDate() {
        return startDate;
    }

    /**
     * Returns the timestamp ({@link CMPAlbum#startDate}) as {@link DateTime} in UTC.
     *
     * @return
     */
    public DateTime getStartDateAsDateTime() {
        // Null when no start date was sent.
        if (startDate == null) {
            return null;
        }
        return DateTime.forInstant(startDate, API.UTC);
    }

    /**
     * True, if this album is linked.
     *
     * @return
     */
    public boolean isLinked() {
        return linked;
    }

    /**
     * Creates a {@link DTO} from the {@link CMPAlbum}
     */
    public Result<DTO, DSErr> asDTO() {
        DTOBuilder builder = DTO.define("cwcloud");
        builder.put(DTId.class, new DTId(Id.create("cwcloud", DataSourceCeweMyPhotos.EVENT_ID.getLastSegment(), String.valueOf(getId()))));
        builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        // Last-mod prefers startDate and falls back to tsCreated. The value goes through a UTC
        // DateTime and is read back in UTC, so it does not depend on the JVM default zone.
        if (getStartDate() != null) {
            builder.put(DTLastMod.class, new DTLastMod(getStartDateAsDateTime().getMilliseconds(API.UTC)));
        } else {
            builder.put(DTLastMod.class, new DTLastMod(getTsCreatedAsDateTime().getMilliseconds(API.UTC)));
        }
        // Albums are always placed directly under ROOT_ID.
        builder.put(DTParentId.class, new DTParentId(DataSourceCeweMyPhotos.ROOT_ID));
        // The revision always comes from tsCreated, so a changed startDate does not change the
        // revision.
        builder.put(DTRevision.class, new DTRevision(String.valueOf(getTsCreatedAsDateTime().getMilliseconds(API.UTC))));

        if (getName() != null) {
            builder.put(DTDisplayName.class, new DTDisplayName(getName()));
        } else if (getStartDate() != null || getTsCreatedAsDateTime() != null) {
            final long time = getStartDate() != null ? getStartDate() : getTsCreated();
            String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time));
            builder.put(DTDisplayName.class, new DTDisplayName(dateString));
        }

        // The cover id is wrapped in the PHOTO_ID namespace so the representative points at a
        // photo, not an album.
        if (coverPhotoId != null) {
            ArrayList<Id> coverIds = new ArrayList<>(1);
            coverIds.add(Id.create("cwcloud", DataSourceCeweMyPhotos.PHOTO_ID.getLastSegment(), coverPhotoId));
            builder.put(DTRepresentatives.class, new DTRepresentatives(coverIds));
        }

        return Result.ok(builder.create());
    }

}
