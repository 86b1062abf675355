// Stand-in: the cloud drive's sign-in (a sign-in service) can't be had; it hands out a token made here, which opens the real client's session.
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDClient;
import de.brilaro.acd.Session;

import java.net.URL;
import java.util.Map;
import java.util.UUID;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSLogout;

/**
 * Sign-in, logout and the check of the app's API data for the cloud drive. The sign-in page
 * answers at once on the redirect address, and finishing it gives a token made here; a token
 * handed to {@link #oauthUpdateAuthentication} opens a session of the client with the service.
 * The API data pass when key and secret are given and the scope is one of the client's.
 */
public class DataSourceACDAuthenticator implements DSAuthenticationOAuth2, DSLogout, DSApiDataValidation {
    private final DataSourceACD mDataSource;

    public DataSourceACDAuthenticator(DataSourceACD dataSource) {
        mDataSource = dataSource;
    }

    @Override
    public URL oauthStart(Client client) {
        return client.getRedirectURL();
    }

    @Override
    public Result<Token, DSErr> oauthFinish(Client client, URL url) {
        return Result.ok(new Token(UUID.randomUUID().toString(), "bearer"));
    }

    @Override
    public Result<None, DSErr> oauthUpdateAuthentication(Client client, Token token, boolean force) {
        if (token == null || token.getAccessToken().isEmpty()) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "no token"));
        }
        return ACDClient.openSession(token.getAccessToken(), false).match(session -> {
            mDataSource.setSession(session);
            return Result.ok(None.NIL);
        }, err -> Result.<None, DSErr>err(DataSourceACD.toDSErr(err)));
    }

    @Override
    public Result<None, DSErr> logout() {
        mDataSource.setSession(null);
        return Result.ok(None.NIL);
    }

    @Override
    public Result<Boolean, DSErr> checkApiData(String apiKey, String accessKey, Map<String, String> cfg) {
        boolean knownScope = false;
        for (ACDClient.Scope scope : ACDClient.Scope.values()) {
            knownScope |= scope.getId().equals(cfg.get("scope"));
        }
        return Result.ok(apiKey != null && !apiKey.isEmpty() && accessKey != null && !accessKey.isEmpty() && knownScope);
    }
}
