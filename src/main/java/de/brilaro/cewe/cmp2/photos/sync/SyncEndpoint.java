/*
 * Sends one POST whose JSON body holds the attribute's service string and an array of values, and
 * reads the matching photos back as a CMPPhoto list. Attribute maps each constant to the string
 * the service uses, and maps such strings back to constants.
 */
package de.brilaro.cewe.cmp2.photos.sync;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.Method;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * Finds the customer's photos whose attribute has one of the given values (e.g. which of these MD5
 * hashes are already online).
 */
public class SyncEndpoint extends APIEndpoint {
    public SyncEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<List<CMPPhoto>, Err> get(@Nonnull Attribute attribute, @Nonnull List<String> values) {
        JSONObject json = new JSONObject();
        json.put("attribute", attribute.getValue());
        // All values go into a single request in the given order, and long lists are not split
        // here; an empty list sends an empty array.
        json.put("values", new JSONArray(values));
        return EndpointCall.create(this, Method.POST).json(json).send(CMPPhoto.listFactory());
    }

    public enum Attribute {
        MD5_HASH("md5Hash");

        @Nonnull
        private final String value;

        Attribute(@Nonnull String value) {
            this.value = value;
        }

        @Nonnull
        public String getValue() {
            return value;
        }

        /**
         * @throws IllegalArgumentException for an attribute the service cannot search by
         */
        @Nonnull
        public static Attribute fromString(String value) {
            // The match is exact and case-sensitive, so "md5Hash" gives MD5_HASH, while "MD5HASH"
            // or null falls through to the exception.
            for (Attribute a : values()) {
                if (a.value.equals(value)) {
                    return a;
                }
            }
            throw new IllegalArgumentException("unknown photo attribute: " + value);
        }
    }
}
