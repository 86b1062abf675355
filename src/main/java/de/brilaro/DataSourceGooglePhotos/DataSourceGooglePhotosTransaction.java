/*
 * Gives out the data source's abstractions by interface type, building a new handler bound to the
 * same data source on each call. Any type not listed comes back as AbstractionNotAvailable.
 */
package de.brilaro.DataSourceGooglePhotos;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;

public class DataSourceGooglePhotosTransaction implements DataSourceTransaction {

	DataSourceGooglePhotos datasource;

	public DataSourceGooglePhotosTransaction(DataSourceGooglePhotos datasource) {
		this.datasource = datasource;
	}

	@Override
	public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
		if (type.equals(DSAuthenticationOAuth2.class)) {
			// The unchecked cast holds only because each branch builds a class that implements
			// exactly the type it compared.
			return Result.ok((T) new DataSourceGooglePhotosAuthenticator(datasource));
		} else if (type.equals(DSLogout.class)) {
			// The authenticator class serves logout as well as OAuth2 sign-in.
			return Result.ok((T) new DataSourceGooglePhotosAuthenticator(datasource));
		} else if (type.equals(DSQuery.class)) {
			return Result.ok((T) new DataSourceGooglePhotosQuery(datasource));
		} else if (type.equals(DSIdRead.class)) {
			return Result.ok((T) new DataSourceGooglePhotosReader(datasource));
		} else if (type.equals(DSImageThumbnails.class)) {
			return Result.ok((T) new DataSourceGooglePhotosThumbnails(datasource));
		}
		return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable));
	}



}
