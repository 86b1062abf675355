// Stand-in: the interactive sign-in to the online photo library can't be had; only a token handed in opens the library.
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.googlephotos.PhotosClient;

import java.net.URL;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSLogout;

/**
 * Sign-in and logout of the photo library. The interactive flow ends unavailable; a token handed
 * to {@link #oauthUpdateAuthentication} gives the data source a client with that token.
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
        return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "the sign-in to the online photo library is not available"));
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
