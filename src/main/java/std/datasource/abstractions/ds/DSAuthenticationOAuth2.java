package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.None;
import std.Panic;
import std.Result;
import std.datasource.DSErr;

/**
 * A service implementing DSAuthenticationOAuth2 gets authentication via the OAuth 2.0 protocol. Authentication
 * happens in multiple steps:
 * <ol>
 * <li>Call {@link #oauthStart(Client)} with authorization {@link Client}, call the provided {@link URL}, which shows
 * the service's authorization dialog.</li>
 * <li>User confirms the authorization on service website and get redirected to provided redirect URL. E.g.
 * (https://example.com/login/oauth/access_token?code=00000000000000000000000000000000).</li>
 * <li>Callback on application with the provided redirect link and the {@link URL}, again with the authorization data
 * from step 1.</li>
 * <li>With the provided URL and client authorization data in step 3 {@link Client}, receive an authorization
 * {@link Token}. This Token can then be used outside step 1)-3) to authorize the user on the service.</li>
 * </ol>
 */
public interface DSAuthenticationOAuth2 {

    /**
     * The {@link Client} class stores all necessary information to identify an application on an OAuth2 authorization
     * server: The Application ID and Application Secret are given whenever a new application is created and ready to
     * be copied from the third-party service settings. The Redirect URI is specified within the application and must
     * match the redirect uri specified here.
     */
    class Client {
        /**
         * Immutable after construction. The extras are copied into a sorted, unmodifiable map, so
         * later changes to the caller's map do not reach this client.
         */
        private final AuthorizationFlow mFlow;
        private final String mId;
        private final String mSecret;
        private final URL mRedirectURL;
        private final Map<String, String> mExtra;

        public Client(AuthorizationFlow flow,
                      String id,
                      String secret,
                      URL url,
                      Map<String, String> extra) {
            mFlow = flow;
            mId = id;
            mSecret = secret;
            mRedirectURL = url;
            // Copying into a TreeMap makes toJson emit the extra keys in sorted order.
            mExtra = Collections.unmodifiableMap(new TreeMap<>(extra));
        }

        public Client(AuthorizationFlow flow, String id, String secret, URL url) {
            this(flow, id, secret, url, new TreeMap<>());
        }

        public Map<String, String> getExtra() {
            return mExtra;
        }

        /**
         * The flow, which may be {@link AuthorizationFlow#Token} or {@link AuthorizationFlow#Code}.
         */
        public AuthorizationFlow getFlow() {
            return mFlow;
        }

        /**
         * The Identifier as provided by the third party service
         */
        public String getId() {
            return mId;
        }

        /**
         * The {@link URL} which will be called by the service after authentication. The URL should match the
         * redirect URL, which was defined by the service.
         */
        public URL getRedirectURL() {
            return mRedirectURL;
        }

        /**
         * The secret as provided by the third party service
         */
        public String getSecret() {
            return mSecret;
        }

        /**
         * The fixed keys are written first and the extras after them. An extra entry that uses a
         * fixed key name replaces that value in the output.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientId", mId);
            jsonObject.put("clientSecret", mSecret);
            jsonObject.put("redirectURI", mRedirectURL.toString());
            jsonObject.put("flow", mFlow.getId());
            for (Map.Entry<String, String> e : mExtra.entrySet()) {
                jsonObject.put(e.getKey(), e.getValue());
            }
            return jsonObject;
        }

        /**
         * This is the inverse of toJson. The four fixed keys fill the fields, and every other key
         * becomes an extra, so extras survive a round trip.
         */
        public static Client fromJson(JSONObject json) {
            String id = "";
            String secret = "";
            String url = "";
            String flow = "";
            Map<String, String> map = new TreeMap<>();

            for (Iterator it = json.keySet().iterator(); it.hasNext(); ) {
                String k = it.next().toString();
                String v = json.optString(k);
                // A key whose value comes back null is skipped entirely rather than stored.
                if (v == null) {
                    continue;
                }
                switch (k) {
                    case "clientId":
                        id = v;
                        break;
                    case "clientSecret":
                        secret = v;
                        break;
                    case "redirectURI":
                        url = v;
                        break;
                    case "flow":
                        flow = v;
                        break;
                    default:
                        map.put(k, v);
                }
            }

            URL redirectUrl;
            try {
                // If the redirect URI cannot be parsed as a URL, it is logged and a Panic is
                // thrown instead of returning a client.
                redirectUrl = new URL(url);
            } catch (MalformedURLException ex) {
                LoggerFactory.getLogger(Client.class).warn("failed to parse redirect url {}", url);
                throw new Panic(ex);
            }
            // Any flow string other than the Code id, including a missing one, yields the Token
            // flow.
            return new Client(AuthorizationFlow.fromId(flow), id, secret, redirectUrl, Collections.unmodifiableMap(map));
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * A token retrieved from the authorization server. It is only valid for the used client authorization
     * {@link Client} from steps 1-3 as explained in {@link DSAuthenticationOAuth2}.
     */
    class Token {
        /**
         * Immutable after construction. The extras are held in a sorted, unmodifiable copy of the
         * given map.
         */
        private final String mAccessToken;
        private final String mTokenType;
        private final Map<String, String> mExtra;

        public Token(String accessToken, String tokenType, Map<String, String> extra) {
            mAccessToken = accessToken;
            mTokenType = tokenType;
            mExtra = Collections.unmodifiableMap(new TreeMap<>(extra));
        }

        public Token(String accessToken, String tokenType) {
            this(accessToken, tokenType, new TreeMap<>());
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public Map<String, String> getExtra() {
            return mExtra;
        }

        public String getTokenType() {
            return mTokenType;
        }

        /**
         * The extras are written after tokenType and accessToken, so an extra with one of those
         * names replaces that value in the output.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tokenType", mTokenType);
            jsonObject.put("accessToken", mAccessToken);
            for (Map.Entry<String, String> e : mExtra.entrySet()) {
                jsonObject.put(e.getKey(), e.getValue());
            }
            return jsonObject;
        }

        /**
         * This is the inverse of toJson. accessToken and tokenType fill the fields, and every
         * other non-null key becomes an extra.
         */
        public static Token fromJson(JSONObject json) {
            String accessToken = "";
            String tokenType = "";
            Map<String, String> map = new TreeMap<>();
            for (Iterator it = json.keySet().iterator(); it.hasNext(); ) {
                String k = it.next().toString();
                String v = json.optString(k);
                if (v == null) {
                    continue;
                }
                switch (k) {
                    case "accessToken":
                        accessToken = v;
                        break;
                    case "tokenType":
                        tokenType = v;
                        break;
                    default:
                        map.put(k, v);
                }
            }

            return new Token(accessToken, tokenType, Collections.unmodifiableMap(map));
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * The Authorization Flow may be {@link AuthorizationFlow#Token} or {@link AuthorizationFlow#Code}.
     */
    enum AuthorizationFlow {

        Code("code"),
        Token("token");

        private final String mId;

        AuthorizationFlow(String id) {
            mId = id;
        }

        /**
         * Returns the raw Flow Identifier
         */
        public String getId() {
            return mId;
        }

        /**
         * Returns {@link #Code} for its identifier, {@link #Token} for anything else.
         */
        public static AuthorizationFlow fromId(String id) {
            // equals is called on the constant, so a null id returns Token and does not throw.
            if (Code.getId().equals(id)) {
                return Code;
            }
            return Token;
        }

    }

    /**
     * oauthStart is the first step of the OAuth 2.0 authorization process. It creates an {@link URL} which should be
     * called from the requesting app.
     */
    URL oauthStart(Client client);

    /**
     * oauthFinish is the third and final step of the OAuth 2.0 authorization process. After that call the retrieved
     * {@link Token} is only valid for the used {@link Client}.
     */
    Result<Token, DSErr> oauthFinish(Client client, URL url);

    /**
     * Updates the authentication with the given {@link Client} and {@link Token}.
     */
    Result<None, DSErr> oauthUpdateAuthentication(Client client, Token token, boolean force);

}
