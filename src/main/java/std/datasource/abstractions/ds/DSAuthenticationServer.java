package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;


import std.None;
import std.Result;
import std.datasource.DSErr;

public interface DSAuthenticationServer {

    /**
     * AuthDataServerToken is a collection of information about the current authentication, a mapping from keys to
     * string values, e. g. "Basic" to "dXNlcjpwYXNzd29yZA==".
     */
    final class AuthDataServerToken {
        /**
         * Only this interface can construct the token, either through the builder or through
         * fromJson.
         */
        private final JSONObject mMap;

        private AuthDataServerToken(JSONObject map) {
            mMap = map;
        }

        /**
         * Returns defValue when no value is stored for the scheme.
         */
        public String getValue(String scheme, String defValue) {
            return mMap.optString(scheme, defValue);
        }

        /**
         * The values go into a new JSONObject, so changes to the returned object do not reach this
         * token.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            for (String k : mMap.keySet()) {
                json.put(k, mMap.getString(k));
            }
            return json;
        }
    }

    class AuthDataServerTokenBuilder {
        private JSONObject mMap;

        public AuthDataServerTokenBuilder() {
        }


        /**
         * The given JSON is copied key by key, so the token does not share the caller's object.
         */
        public static AuthDataServerToken fromJson(JSONObject json) {
            JSONObject obj = new JSONObject();
            for (String k : json.keySet()) {
                obj.put(k, json.getString(k));
            }
            return new AuthDataServerToken(obj);
        }

        /**
         * Set a value within the AuthDataServerToken builder.
         */
        public AuthDataServerTokenBuilder put(String scheme, String value) {
            if (mMap == null) {
                mMap = new JSONObject();
            }
            mMap.put(scheme, value);
            return this;
        }

        /**
         * Creates the token from the collected values and resets the builder.
         */
        public AuthDataServerToken create() {
            // The map is handed over and the builder is cleared. The next put starts a new map, so
            // separately built tokens never share state.
            JSONObject obj = mMap != null ? mMap : new JSONObject();
            mMap = null;
            return new AuthDataServerToken(obj);
        }
    }

    Result<None, DSErr> updateAuthentication(String username, String password, String scheme, boolean validate);

}
