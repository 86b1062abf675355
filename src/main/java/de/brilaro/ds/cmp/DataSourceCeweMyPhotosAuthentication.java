/*
 * Exposes token log-in and log-out of the photo cloud as abstraction objects. Every method
 * forwards its arguments unchanged to the data source and returns its result, so the data source
 * holds all authentication state and this object keeps none.
 */
package de.brilaro.ds.cmp;

import java.util.Map;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSLogout;

/**
 * Log-in and log-out of the photo cloud, as abstractions of its data source.
 */
class DataSourceCeweMyPhotosAuthentication implements DSAuthenticationToken, DSLogout {
    private final DataSourceCeweMyPhotos mDataSource;

    DataSourceCeweMyPhotosAuthentication(DataSourceCeweMyPhotos dataSource) {
        mDataSource = dataSource;
    }

    @Override
    public Result<AuthDataToken, DSErr> updateAuthentication(AuthDataToken token, boolean validate) {
        return mDataSource.updateAuthentication(token, validate);
    }

    /**
     * The root log-in comes in two forms: a single sign-on JSON object, or a user and password.
     * Both pass the extra data through untouched.
     */
    @Override
    public Result<AuthDataToken, DSErr> updateRootAuthentication(JSONObject sso, Map<String, String> extraData) {
        return mDataSource.updateRootAuthentication(sso, extraData);
    }

    @Override
    public Result<AuthDataToken, DSErr> updateRootAuthentication(String user, String password, Map<String, String> extraData) {
        return mDataSource.updateRootAuthentication(user, password, extraData);
    }

    @Override
    public Result<None, DSErr> logout() {
        return mDataSource.logout();
    }
}
