package de.brilaro.android.sourcemanager;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;

/**
 * Gives the store of the log-in data of the data sources.
 */
public interface AuthCacheProvider {
    AuthCache getAuthCache();

    /**
     * Keeps the log-in data of data sources, one entry of each kind per data source.
     */
    interface AuthCache {
        void putAuthenticationServer(DataSource ds, DSAuthenticationServer.AuthDataServerToken token);

        DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(DataSource ds);

        void putAuthenticationAuthDataToken(DataSource ds, DSAuthenticationToken.AuthDataToken token);

        DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource ds);

        void putAuthenticationOAuth2(DataSource ds, DSAuthenticationOAuth2.Token token);

        DSAuthenticationOAuth2.Token getAuthenticationOAuth2(DataSource ds);
    }
}
