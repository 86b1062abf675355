package de.brilaro.ds.mediastore;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.datasource.DTOFactory;

/**
 * Makes the fields of the media store known to the rest of the data source framework: the
 * location of a picture can then be kept in stored objects.
 */
public final class MediaStoreStaticInit {
    private static boolean sDone;

    private MediaStoreStaticInit() {
    }

    public static synchronized void init() {
        if (sDone) {
            return;
        }
        sDone = true;
        DTOFactory.getFactory().registerSerializer(new DTOFactory.DTOJSONSerializer<DTLocation>() {
            @Override
            public Function getFactory() {
                return (Function<DTLocation, Object>) v -> new DTLocation(DTLocation.CLocation.parse((String) v));
            }

            @Override
            public Class<DTLocation> getType() {
                return DTLocation.class;
            }

            @Override
            public DTLocation read(JSONObject object) {
                Object v = object.opt(getFieldName());
                return v == null || v == JSONObject.NULL ? null : new DTLocation(DTLocation.CLocation.parse((String) v));
            }

            @Override
            public void write(DTLocation field, JSONObject object) {
                object.put(getFieldName(), field.getValue().toString());
            }

            @Override
            public String getFieldName() {
                return "location";
            }
        });
    }
}
