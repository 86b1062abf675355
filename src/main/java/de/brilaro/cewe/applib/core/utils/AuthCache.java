/*
 * Stores the log-in data of data sources as JSON strings in one private SharedPreferences file.
 * Each key is a kind prefix plus the source's id, so one source can hold a server, a token and an
 * OAuth2 entry side by side. Each put method serializes with toJson and writes through put, where
 * null removes the entry. Each get method reads through get and rebuilds the object with the
 * matching fromJson. createAuthCache wraps these static methods in the AuthCacheProvider.AuthCache
 * interface, bound to the application context.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.core.json.JSONObject;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;

/**
 * Keeps the log-in data of the photo sources across starts (in the app's private preferences),
 * one entry of each kind per source.
 */
public final class AuthCache {
    /**
     * Name of the preferences file that holds every entry.
     */
    private static final String PREFS         = "auth_cache";
    /**
     * Key prefixes: a source with id "7" stores its OAuth2 token under "oauth2:7". The distinct
     * prefixes keep the three kinds apart for the same id.
     */
    private static final String KIND_SERVER   = "server:";
    private static final String KIND_TOKEN    = "token:";
    private static final String KIND_OAUTH2   = "oauth2:";

    private AuthCache() {
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives every caller the same file, whichever
        // Context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, JSONObject value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // A null value deletes the key, so a later get returns null instead of a stored value.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after already sees the change.
        editor.apply();
    }

    private static JSONObject get(Context context, String key) {
        String json = prefs(context).getString(key, null);
        // A missing key yields null; a stored string is parsed back into a JSONObject.
        return json == null ? null : new JSONObject(json);
    }

    /**
     * @return the cache as the photo sources ask it
     */
    public static AuthCacheProvider.AuthCache createAuthCache(Context context) {
        // Resolved once here so the returned cache holds the application context rather than the
        // caller's.
        Context app = context.getApplicationContext();
        return new AuthCacheProvider.AuthCache() {
            @Override
            public void putAuthenticationServer(DataSource ds, DSAuthenticationServer.AuthDataServerToken token) {
                AuthCache.putAuthenticationServer(app, ds, token);
            }

            @Override
            public DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(DataSource ds) {
                return AuthCache.getAuthenticationServer(app, ds);
            }

            @Override
            public void putAuthenticationAuthDataToken(DataSource ds, DSAuthenticationToken.AuthDataToken token) {
                AuthCache.putAuthenticationAuthDataToken(app, ds, token);
            }

            @Override
            public DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource ds) {
                return AuthCache.getAuthenticationAuthDataToken(app, ds);
            }

            @Override
            public void putAuthenticationOAuth2(DataSource ds, DSAuthenticationOAuth2.Token token) {
                AuthCache.putAuthenticationOAuth2(app, ds, token);
            }

            @Override
            public DSAuthenticationOAuth2.Token getAuthenticationOAuth2(DataSource ds) {
                return AuthCache.getAuthenticationOAuth2(app, ds);
            }
        };
    }

    /**
     * @param token null to forget the entry
     */
    public static void putAuthenticationServer(Context context, DataSource ds, DSAuthenticationServer.AuthDataServerToken token) {
        // ds must not be null, because its id forms the key; a null token removes the entry
        // through put.
        put(context, KIND_SERVER + ds.getId(), token == null ? null : token.toJson());
    }

    public static DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(Context context, DataSource ds) {
        JSONObject json = get(context, KIND_SERVER + ds.getId());
        // Returns null when no entry exists; otherwise the builder rebuilds the token from the
        // stored JSON.
        return json == null ? null : DSAuthenticationServer.AuthDataServerTokenBuilder.fromJson(json);
    }

    public static void putAuthenticationAuthDataToken(Context context, DataSource ds, DSAuthenticationToken.AuthDataToken token) {
        put(context, KIND_TOKEN + ds.getId(), token == null ? null : token.toJson());
    }

    public static DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(Context context, DataSource ds) {
        JSONObject json = get(context, KIND_TOKEN + ds.getId());
        return json == null ? null : DSAuthenticationToken.AuthDataTokenBuilder.fromJson(json);
    }

    public static void putAuthenticationOAuth2(Context context, DataSource ds, DSAuthenticationOAuth2.Token token) {
        put(context, KIND_OAUTH2 + ds.getId(), token == null ? null : token.toJson());
    }

    public static DSAuthenticationOAuth2.Token getAuthenticationOAuth2(Context context, DataSource ds) {
        JSONObject json = get(context, KIND_OAUTH2 + ds.getId());
        return json == null ? null : DSAuthenticationOAuth2.Token.fromJson(json);
    }
}
