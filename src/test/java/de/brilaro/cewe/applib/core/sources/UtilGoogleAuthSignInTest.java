/*
 * Checks that UtilGoogleAuthSignIn.mapException turns a Play services ApiException, built from a
 * single status code, into the expected DSErr.
 */
package de.brilaro.cewe.applib.core.sources;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;

import std.datasource.DSErr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UtilGoogleAuthSignInTest {

    private static DSErr map(int statusCode) {
        // Wraps the code in a Status and an ApiException, the form in which Play services reports
        // a failed sign-in.
        return UtilGoogleAuthSignIn.mapException(new ApiException(new Status(statusCode)));
    }

    @Test
    public void playServicesCodesMapToTheirErrors() {
        // a sign-in the user cancelled is an interruption, not a denial
        DSErr cancelled = map(GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
        // The cancelled case is checked through the error's text rather than getType. The text is
        // also used as the failure message.
        assertTrue(String.valueOf(cancelled), String.valueOf(cancelled).contains("Interrupted"));
        assertEquals(DSErr.DSErrType.AuthenticationDenied, map(CommonStatusCodes.SIGN_IN_REQUIRED).getType());
        assertEquals(DSErr.DSErrType.AuthenticationDenied, map(ConnectionResult.SIGN_IN_FAILED).getType());
        assertEquals(DSErr.DSErrType.AccountExpired, map(CommonStatusCodes.INVALID_ACCOUNT).getType());
        assertEquals(DSErr.DSErrType.ServiceUnavailable, map(CommonStatusCodes.NETWORK_ERROR).getType());
        // DEVELOPER_ERROR is treated as a protocol-version problem rather than an authentication
        // problem.
        assertEquals(DSErr.DSErrType.UnsupportedProtocolVersion, map(CommonStatusCodes.DEVELOPER_ERROR).getType());
    }
}
