package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import std.Result;
import std.datasource.DSErr;

/**
 * Authentication by a token of key/value pairs that the data source hands out and takes back.
 */
public interface DSAuthenticationToken {

    final class AuthDataToken {
        private final Map<String, String> mMap;

        private AuthDataToken(Map<String, String> map) {
            mMap = map;
        }

        public String getValue(String key, String defValue) {
            String v = mMap.get(key);
            return v != null ? v : defValue;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> e : mMap.entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
            return json;
        }

        @Override
        public String toString() {
            return "AuthDataToken" + mMap.keySet();
        }
    }

    class AuthDataTokenBuilder {
        private Map<String, String> mMap = new LinkedHashMap<>();

        public static AuthDataToken fromJson(JSONObject json) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Object k : json.keySet()) {
                map.put((String) k, json.getString((String) k));
            }
            return new AuthDataToken(map);
        }

        /**
         * A null value is left out.
         */
        public AuthDataTokenBuilder put(String key, String value) {
            if (value != null) {
                mMap.put(key, value);
            }
            return this;
        }

        public AuthDataToken create() {
            AuthDataToken t = new AuthDataToken(mMap);
            mMap = new LinkedHashMap<>();
            return t;
        }
    }

    /**
     * Logs in with the token; with validate, the token is checked against the service at once.
     * Returns the token to keep for the next login.
     */
    Result<AuthDataToken, DSErr> updateAuthentication(AuthDataToken token, boolean validate);

    /**
     * Logs in with the single sign-on data and returns a token for later logins.
     */
    Result<AuthDataToken, DSErr> updateRootAuthentication(JSONObject sso, Map<String, String> extraData);

    /**
     * Logs in with user name and password and returns a token for later logins.
     */
    Result<AuthDataToken, DSErr> updateRootAuthentication(String user, String password, Map<String, String> extraData);
}
