/*
 * Tests how ExceptionMapper turns an HTTP status code and an error body into a data source error.
 * A known status string in the body decides first, whether it stands bare or inside an error
 * object. Otherwise the HTTP code decides.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.google.exceptions.StatusException;

import org.junit.Test;

import std.datasource.DSErr;

import static org.junit.Assert.assertEquals;

public class ExceptionMapperTest {

    private static DSErr map(int code, String body) {
        return ExceptionMapper.mapException(new StatusException(code, body));
    }

    @Test
    public void theStatusOfTheBodyDecidesBeforeTheHttpCode() {
        // wrapped in an error object
        DSErr err = map(403, "{\"error\":{\"code\":401,\"message\":\"expired\",\"status\":\"UNAUTHENTICATED\"}}");
        // The body's UNAUTHENTICATED wins over the 403, which alone would give PermissionDenied;
        // errors carry the data source id google.
        assertEquals(DSErr.DSErrType.AuthenticationDenied, err.getType());
        assertEquals("google", err.getDataSourceId().get());
        // a bare status
        assertEquals(DSErr.DSErrType.ResourceNotFound, map(500, "{\"code\":400,\"status\":\"INVALID_ARGUMENT\"}").getType());
        assertEquals(DSErr.DSErrType.ServiceUnavailable, map(500, "{\"error\":{\"status\":\"UNAVAILABLE\"}}").getType());
    }

    @Test
    public void withoutAKnownStatusTheHttpCodeDecides() {
        // An unknown status string, a non-JSON body, an empty body or a null body leave the code
        // to decide. Here 429 counts as unavailable, and both 200 and 502 count as a protocol
        // error.
        assertEquals(DSErr.DSErrType.PermissionDenied, map(403, "{\"error\":{\"status\":\"SOMETHING_NEW\"}}").getType());
        assertEquals(DSErr.DSErrType.AuthenticationDenied, map(401, "<html>denied</html>").getType());
        assertEquals(DSErr.DSErrType.ServiceUnavailable, map(429, "").getType());
        assertEquals(DSErr.DSErrType.ProtocolError, map(200, "[]").getType());
        assertEquals(DSErr.DSErrType.ProtocolError, map(502, null).getType());
    }
}
