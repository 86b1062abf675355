/*
 * Turns Google Photos failures into data-source errors. A StatusException's body is parsed first
 * as a wrapped error and then as a bare Status. A recognized status value decides the error type;
 * otherwise the HTTP response code does. Anything still unmatched, and any other exception, goes
 * to DSErr.auto.
 */
package de.brilaro.DataSourceGooglePhotos;

import com.google.gson.JsonSyntaxException;

import de.brilaro.google.GoogleClient;
import de.brilaro.google.exceptions.StatusException;
import de.brilaro.googlephotos.rest.v1.Status;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import std.datasource.DSErr;

public class ExceptionMapper {

	public static DSErr mapErrorStatus(Status status, Throwable e) {
		// A null return means no mapping was found, so mapException falls back to the HTTP code.
		// This happens for a missing status value and for any enum value not listed here.
		if (status.status == null) {
			return null;
		}
		switch (status.status) {
			case UNKNOWN:
				return new DSErr(DSErr.DSErrType.ProtocolError,e);
			case INVALID_ARGUMENT:
			case NOT_FOUND:
				return new DSErr(DSErr.DSErrType.ResourceNotFound,e);
			case PERMISSION_DENIED:
				return new DSErr(DSErr.DSErrType.PermissionDenied,e);
			case UNAUTHENTICATED:
				return createAuthDenied(e);
			case UNAVAILABLE: // something is broken on back end side
				// The retry time is passed as -1 seconds.
				return new DSErr(DSErr.DSErrType.ServiceUnavailable,DSErr.DSDownErr.createTemporaryDown(status.message,-1, TimeUnit.SECONDS));

		}
		return null;
	}

	public static DSErr createAuthDenied(Throwable e) {
		DSErr err = new DSErr(DSErr.DSErrType.AuthenticationDenied,e);
		err.setDataSourceId("google");
		return err;
	}


	public static DSErr mapException(Throwable e) {
		if (e instanceof InterruptedException) {
			Thread.currentThread().interrupt();
			return DSErr.auto(e);
		} else if (e instanceof StatusException) {
			StatusException statusException = (StatusException) e;
			Status status = null;
			// try first the most likely structure
			try {
				de.brilaro.googlephotos.rest.v1.Error error = GoogleClient.gson().fromJson(statusException.getStatusContent(), de.brilaro.googlephotos.rest.v1.Error.class);
				if (error != null) {
					status = error.error;
				}
			} catch (JsonSyntaxException e1) {
				// ignore check with another structure
			}
			// Only JSON syntax errors are swallowed; a body that parses but has no error field
			// also ends up here.
			if (status == null) {
				try {
					status = GoogleClient.gson().fromJson(statusException.getStatusContent(), Status.class);
				} catch (JsonSyntaxException e1) {
					// ignore
				}
			}

			if (status != null) {
				DSErr dsErr = mapErrorStatus(status,e);
				if(dsErr != null) {
					return dsErr;
				}
			}

			// The response code is used only when the body gave no status that could be mapped.
			// Example: a 429 with an unreadable body becomes ServiceUnavailable, marked as
			// temporarily down.
			switch (statusException.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					// map it to a protocol error
					return new DSErr(DSErr.DSErrType.ProtocolError,e);
				case HttpURLConnection.HTTP_BAD_REQUEST:
					return new DSErr(DSErr.DSErrType.ResourceNotFound,e);
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					return createAuthDenied(e);
				case HttpURLConnection.HTTP_FORBIDDEN:
					return new DSErr(DSErr.DSErrType.PermissionDenied,e);
				case HttpURLConnection.HTTP_NOT_FOUND:
					return new DSErr(DSErr.DSErrType.ResourceNotFound,e);
				case 429: //too many requests
					return new DSErr(DSErr.DSErrType.ServiceUnavailable,DSErr.DSDownErr.createTemporaryDown(statusException
							.getMessage(),-1, TimeUnit.SECONDS));

			}
		}

		// Reached for any exception that is not a StatusException, and for a response code not
		// listed in the switch.
		return DSErr.auto(e);
	}


}
