/*
 * Hands out the abstractions of the cloud drive data source by requested interface type. Each call
 * builds a fresh object bound to the same data source, so this class itself keeps no state between
 * calls. Types that no branch names give an AbstractionNotAvailable error.
 */
package de.brilaro.ds.acd;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Builds a new abstraction object on every request. Sign-in, logout and the check of the API data
 * are served by the authenticator.
 */
public class DataSourceACDTransaction implements DataSourceTransaction {
    private final DataSourceACD mDataSource;

    public DataSourceACDTransaction(DataSourceACD dataSource) {
        mDataSource = dataSource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
        // Three interface types map to the one authenticator class, so sign-in, logout and
        // validation of the API data share its implementation.
        if (type.equals(DSAuthenticationOAuth2.class) || type.equals(DSLogout.class) || type.equals(DSApiDataValidation.class)) {
            return Result.ok((T) new DataSourceACDAuthenticator(mDataSource));
        } else if (type.equals(DSQuery.class)) {
            return Result.ok((T) new DataSourceACDQuery(mDataSource));
        } else if (type.equals(DSIdRead.class) || type.equals(DSImageThumbnails.class)) {
            return Result.ok((T) new DataSourceACDReader(mDataSource));
        }
        return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable));
    }
}
