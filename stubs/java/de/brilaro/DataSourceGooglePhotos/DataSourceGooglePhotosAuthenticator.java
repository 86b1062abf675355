// Stand-in: the sign-in to the online photo library (a sign-in service) can't be had; it hands out a token made here, which opens the real client.
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.googlephotos.PhotosClient;

import java.net.URL;
import java.util.UUID;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSLogout;

/**
 * Sign-in and logout of the photo library. The sign-in page answers at once on the redirect
 * address, and finishing it gives a token made here; a token handed to
 * {@link #oauthUpdateAuthentication} gives the data source a client with that token.
 */
public class DataSourceGooglePhotosAuthenticator implements DSAuthenticationOAuth2, DSLogout {
    private final DataSourceGooglePhotos dataSource;

    public DataSourceGooglePhotosAuthenticator(DataSourceGooglePhotos dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public URL oauthStart(Client client) {
        return client.getRedirectURL();
    }

    @Override
    public Result<Token, DSErr> oauthFinish(Client client, URL url) {
        return Result.ok(new Token(UUID.randomUUID().toString(), "Bearer"));
    }

    @Override
    public Result<None, DSErr> oauthUpdateAuthentication(Client client, Token token, boolean force) {
        if (token == null || token.getAccessToken().isEmpty()) {
            return Result.err(ExceptionMapper.createAuthDenied(null));
        }
        dataSource.setPhotosClient(new PhotosClient(token.getAccessToken()));
        return Result.ok(None.NIL);
    }

    @Override
    public Result<None, DSErr> logout() {
        dataSource.setPhotosClient(null);
        return Result.ok(None.NIL);
    }
}
