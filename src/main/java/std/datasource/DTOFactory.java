/*
 * Keeps one shared DTOFactory whose map from field class to serializer drives both directions.
 * toJson writes the data source id and then lets the serializer of each field present in the DTO
 * put its value under its own key. fromJson asks every registered serializer to pick its key out
 * of the object and gathers the fields it returns in a DTOBuilder. The constructor registers
 * Simple serializers for the built-in field types. registerSerializer can add or replace one at
 * any time, and the ConcurrentHashMap allows that while other threads convert.
 */
package std.datasource;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.Function;
import std.Result;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTCategory;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Converts DTOs to JSON and back. Each field type has a serializer that writes its value under
 * its own key of the DTO's JSON object; the data source id is kept under "dataSourceId". Field
 * types of other packages register their serializer (usually in a static block).
 */
public final class DTOFactory {

    /**
     * Each implementation handles exactly one field class, and getType is the key it is stored
     * under, so a second serializer for the same class replaces the first.
     */
    public interface DTOJSONSerializer<T extends Field<?>> {
        /**
         * Makes the field from its value.
         */
        Function getFactory();

        Class<T> getType();

        /**
         * The field read from the DTO's JSON object, or null if it is not there.
         */
        T read(JSONObject object);

        /**
         * toJson calls this only for fields the DTO actually holds.
         */
        void write(T field, JSONObject object);

        /**
         * The JSON key this serializer reads and writes; it has to differ from the data source key
         * and from the other serializers' keys, or one value overwrites another.
         */
        String getFieldName();
    }

    /**
     * toJson writes this key first, and fromJson rejects objects without it.
     */
    private static final String KEY_DATA_SOURCE = "dataSourceId";
    /**
     * Built eagerly at class initialization, so the built-in serializers are registered before
     * getFactory can return.
     */
    private static final DTOFactory sFactory = new DTOFactory();

    /**
     * Concurrent because registerSerializer may run while toJson or fromJson iterate over the map.
     */
    private final Map<Class<?>, DTOJSONSerializer<?>> mSerializers = new ConcurrentHashMap<>();

    private DTOFactory() {
        // Ids and paths are stored in their toString form and parsed back; any RuntimeException
        // thrown while reading is caught in fromJson and becomes a ProtocolError.
        registerSerializer(new Simple<>(DTId.class, "id", v -> new DTId(Id.parse((String) v).get()), Id::toString));
        registerSerializer(new Simple<>(DTParentId.class, "parentId", v -> new DTParentId(Id.parse((String) v).get()), Id::toString));
        registerSerializer(new Simple<>(DTPath.class, "path", v -> new DTPath(Path.parse((String) v).get()), Path::toString));
        registerSerializer(new Simple<>(DTParentPath.class, "parentPath", v -> new DTParentPath(Path.parse((String) v).get()), Path::toString));
        // Text fields are stored as they are, in both directions.
        registerSerializer(new Simple<>(DTDisplayName.class, "displayName", v -> new DTDisplayName((String) v), s -> s));
        registerSerializer(new Simple<>(DTRevision.class, "revision", v -> new DTRevision((String) v), s -> s));
        registerSerializer(new Simple<>(DTHashMD5.class, "md5", v -> new DTHashMD5((String) v), s -> s));
        registerSerializer(new Simple<>(DTCategory.class, "category", v -> new DTCategory((String) v), s -> s));
        // Read as any Number and cut down with longValue, so a stored 12.7 becomes 12; a
        // non-numeric value throws ClassCastException, which fromJson catches.
        registerSerializer(new Simple<>(DTBlobSize.class, "blobSize", v -> new DTBlobSize(((Number) v).longValue()), l -> l));
        registerSerializer(new Simple<>(DTLastMod.class, "lastMod", v -> new DTLastMod(((Number) v).longValue()), l -> l));
        registerSerializer(new Simple<>(DTTakenAt.class, "takenAt", v -> new DTTakenAt(((Number) v).longValue()), l -> l));
        registerSerializer(new Simple<>(DTRating.class, "rating", v -> new DTRating(((Number) v).longValue()), l -> l));
        registerSerializer(new Simple<>(DTCount.class, "count", v -> new DTCount(((Number) v).longValue()), l -> l));
        // Enums are stored by name; an unknown name makes valueOf throw IllegalArgumentException,
        // reported as a ProtocolError.
        registerSerializer(new Simple<>(DTEntryType.class, "entryType", v -> new DTEntryType(DTEntryType.EntryType.valueOf((String) v)), Enum::name));
        registerSerializer(new Simple<>(DTMimeType.class, "mimeType", v -> new DTMimeType(DTMimeType.MimeType.valueOf((String) v)), Enum::name));
        registerSerializer(new Simple<>(DTLocalFile.class, "localFile", v -> new DTLocalFile(new File((String) v)), File::getPath));
        // Expects two integers joined by "x": "640x480" gives 640 and 480, in that order, to
        // Dimension. A missing part or a non-number throws a runtime exception that fromJson
        // catches.
        registerSerializer(new Simple<>(DTPixelRotatedDimension.class, "pixelRotatedDimension", v -> {
            String[] wh = ((String) v).split("x");
            return new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
        }, DTPixelRotatedDimension.Dimension::toString));
        // Tags travel as a JSON array of strings, written straight from the list.
        registerSerializer(new Simple<>(DTTags.class, "tags", v -> {
            JSONArray a = (JSONArray) v;
            List<String> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                l.add(a.getString(i));
            }
            return new DTTags(l);
        }, l -> new JSONArray(l)));
        // Each array element is parsed as an Id, and on writing every Id is turned back into its
        // string.
        registerSerializer(new Simple<>(DTRepresentatives.class, "representatives", v -> {
            JSONArray a = (JSONArray) v;
            List<Id> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                l.add(Id.parse(a.getString(i)).get());
            }
            return new DTRepresentatives(l);
        }, l -> {
            List<String> s = new ArrayList<>();
            for (Id id : l) {
                s.add(id.toString());
            }
            return new JSONArray(s);
        }));
    }

    public static DTOFactory getFactory() {
        return sFactory;
    }

    public <T extends Field<?>> void registerSerializer(DTOJSONSerializer<T> serializer) {
        // The key is the serializer's own type, so registering one for an existing type replaces
        // the earlier serializer.
        mSerializers.put(serializer.getType(), serializer);
    }

    /**
     * Fields without a registered serializer are left out.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public JSONObject toJson(DTO dto) {
        JSONObject json = new JSONObject();
        json.put(KEY_DATA_SOURCE, dto.getDataSourceId());
        for (Map.Entry<Class<? extends Field<?>>, Field<?>> e : dto.getFields().entrySet()) {
            // Raw types are needed because the map only knows wildcard serializers, which cannot
            // accept a Field<?> otherwise.
            DTOJSONSerializer s = mSerializers.get(e.getKey());
            if (s != null) {
                s.write(e.getValue(), json);
            }
        }
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Result<DTO, DSErr> fromJson(JSONObject json) {
        // The null default makes a missing key come back as null instead of an empty string.
        String ds = json.optString(KEY_DATA_SOURCE, null);
        if (ds == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "no data source id in " + json));
        }
        DTOBuilder b = DTOBuilder.define(ds);
        try {
            // The map's iteration order is unspecified, but each serializer fills a different
            // field type, so the order has no effect; keys missing from the object yield null and
            // are skipped.
            for (DTOJSONSerializer s : mSerializers.values()) {
                Field f = s.read(json);
                if (f != null) {
                    b.put(s.getType(), f);
                }
            }
        } catch (RuntimeException e) {
            // One unreadable field fails the whole DTO; nothing partial is returned.
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot read DTO " + json, e));
        }
        return Result.ok(b.create());
    }

    /**
     * A serializer of a field whose value has a plain JSON form.
     */
    public static final class Simple<T extends Field<V>, V> implements DTOJSONSerializer<T> {
        private final Class<T> mType;
        private final String mName;
        /**
         * Turns the raw JSON value into the field, e.g. a string into a DTPath.
         */
        private final Function<T, Object> mRead;
        /**
         * Turns the field's value into its JSON form, e.g. an Id into its string.
         */
        private final Function<Object, V> mWrite;

        public Simple(Class<T> type, String name, Function<T, Object> read, Function<Object, V> write) {
            mType = type;
            mName = name;
            mRead = read;
            mWrite = write;
        }

        @Override
        public Function getFactory() {
            // Returns the JSON-to-field function used by read.
            return mRead;
        }

        @Override
        public Class<T> getType() {
            return mType;
        }

        @Override
        public T read(JSONObject object) {
            // opt gives null for a missing key and JSONObject.NULL for an explicit null; both mean
            // the field is absent.
            Object v = object.opt(mName);
            return v == null || v == JSONObject.NULL ? null : mRead.apply(v);
        }

        @Override
        public void write(T field, JSONObject object) {
            object.put(mName, mWrite.apply(field.getValue()));
        }

        @Override
        public String getFieldName() {
            return mName;
        }
    }
}
