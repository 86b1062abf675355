/*
 * Signs into Google for OAuth2 data sources. It builds a GoogleSignInClient that requests one
 * scope and a server auth code for the given client id. Callers can sign in silently with an
 * interactive activity as fallback, sign in silently under exponential backoff, reuse the last
 * account or sign out. Task results are read through UtilGoogleTask, and mapException turns the
 * ApiException status codes, compared against the int constants here, into DSErr types.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;

import org.slf4j.LoggerFactory;

import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

public class UtilGoogleAuthSignIn {
    /**
     * Request code passed to UtilsAndroid.waitForActivity so the result of the sign-in activity
     * can be matched.
     */
    public static final int REQUEST_AUTH_SIGN_IN = 9005;

    /**
     * These values are compared with ApiException.getStatusCode() in mapException; only their
     * numbers matter.
     */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;
    public static final int LICENSE_CHECK_FAILED = 11;


    /**
     * mapException treats this code as an interruption, the same as INTERRUPTED and CANCELED.
     */
    public static final int SIGN_IN_INTENT_CANCELED = 12501;
    public static final int CANCELED = 13;
    public static final int TIMEOUT = 14;
    public static final int INTERRUPTED = 15;
    public static final int API_UNAVAILABLE = 16;
    public static final int SIGN_IN_FAILED = 17;
    public static final int SERVICE_UPDATING = 18;
    public static final int SERVICE_MISSING_PERMISSION = 19;
    public static final int RESTRICTED_PROFILE = 20;
    public static final int API_VERSION_UPDATE_REQUIRED = 21;

    public static final int UNKNOWN = -1;


    /**
     * Tries a silent sign in first and falls back to the interactive sign in. Do NOT call this method from
     * within the UI thread.
     */
    public static GoogleSignInAccount authSignIn(Context ctx, DSAuthenticationOAuth2.Client clientId,
                                                 String scope) throws
            InterruptedException, ApiException {

        // The same client serves the silent attempt and the interactive fallback, so both request
        // the same scope and client id.
        final GoogleSignInClient client = getAuthClient(ctx, clientId, scope);
        try {
            Task<GoogleSignInAccount> result = client.silentSignIn();
            return UtilGoogleTask.getApiResult(result);
        } catch (ApiException e) {
            LoggerFactory.getLogger(UtilGoogleAuthSignIn.class).error("Error while not silent sign in previous account.", e);
            return internalSignIn(ctx, client);
        }

    }

    private static GoogleSignInClient getAuthClient(Context ctx, DSAuthenticationOAuth2.Client clientId,
                                                    String scope) {
        // The server auth code request makes the account carry the code that
        // getLastAuthSignInAccount requires.
        final GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope))
                .requestServerAuthCode(clientId.getId())
                .build();
        return GoogleSignIn.getClient(ctx, signInOptions);
    }

    private static GoogleSignInAccount internalSignIn(Context ctx, GoogleSignInClient client) throws
            InterruptedException, ApiException {
        Intent intent = client.getSignInIntent();
        try {
            // Waits for the sign-in activity's result intent and turns the account it carries into
            // a result or an ApiException.
            Intent data = UtilsAndroid.waitForActivity(ctx, intent, REQUEST_AUTH_SIGN_IN);
            return UtilGoogleTask.getApiResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } catch (ActivityLaunchFailedException e) {
            LoggerFactory.getLogger(UtilGoogleAuthSignIn.class).warn("Activity launch canceled by user or failed.", e);
            // A failed or cancelled launch still reads the sign-in result from the intent carried
            // by the exception, so the caller gets the ApiException from Google's result instead
            // of the launch exception.
            return UtilGoogleTask.getApiResult(GoogleSignIn.getSignedInAccountFromIntent(e.getData()));
        }
    }


    public static GoogleSignInAccount silentAuthSignInWithBackoff(Context ctx,
                                                                  DSAuthenticationOAuth2.Client clientId,
                                                                  String scope) throws
            InterruptedException, ApiException {
        final GoogleSignInClient client = getAuthClient(ctx, clientId, scope);

        // No interactive fallback here, so a failure reaches the caller as ApiException or
        // InterruptedException.
        return Interrupt.withExponentialBackoff(3, () -> {
            Task<GoogleSignInAccount> result = client.silentSignIn();
            return UtilGoogleTask.getApiResult(result);
        });
    }


    public static GoogleSignInAccount getLastAuthSignInAccount(Context ctx, String scopeUri) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);

        // The account must have a server auth code and the requested scope. For example, a cached
        // account with an auth code but lacking scopeUri gives null, so the caller has to sign in
        // again.
        if (account != null &&
                account.getServerAuthCode() != null &&
                Collections.any(account.getGrantedScopes(), scope -> scopeUri.equals(scope.getScopeUri()))) {
            return account;
        } else {
            return null;
        }
    }

    public static DSErr mapException(ApiException ex) {
        // Status codes without a case here fall through to DSErr.auto.
        switch (ex.getStatusCode()) {
            case SIGN_IN_REQUIRED:
                // Sign in is required by the Google
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, ex);
            // Interruptions and cancellations are passed to DSErr.auto as a new
            // InterruptedException, so they are not reported as authentication failures.
            case INTERRUPTED:
            case CANCELED:
                return DSErr.auto(new InterruptedException());
            case SIGN_IN_INTENT_CANCELED:
                return DSErr.auto(new InterruptedException()); //Signin canceled by user
            case SIGN_IN_FAILED:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, ex);

            case RESOLUTION_REQUIRED:
                // Reauthentication or an account picker is required
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, ex);

            case RESTRICTED_PROFILE:
            case SERVICE_MISSING_PERMISSION:
                // The profile used does no longer have access due to organizational policy
                return new DSErr(DSErr.DSErrType.PermissionDenied, ex);

            case INVALID_ACCOUNT:
                // The supplied account is unknown or no longer valid. Reauthentication or an account picker will be required
                return new DSErr(DSErr.DSErrType.AccountExpired, ex);

            case DEVELOPER_ERROR:
                // Usually this error occurs when the app tries to login without a proper setup of the application console.
                return new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, "Android OAuth Client is not registered at console.developers.google.com", ex);

            case SERVICE_INVALID:
                // The installed app no longer supports the protocol presented by the Android Play services
                // Please update this app
                return new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, ex);

            // Connection and availability problems, which may pass, become ServiceUnavailable.
            case NETWORK_ERROR:
            case TIMEOUT:
            case API_UNAVAILABLE:
            case SERVICE_UPDATING:
                // Something unexpected went wrong with the Google API
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, ex);

            // Version, configuration and license problems all become UnsupportedProtocolVersion.
            case API_VERSION_UPDATE_REQUIRED:
            case SERVICE_VERSION_UPDATE_REQUIRED:
            case SERVICE_DISABLED:
            case INTERNAL_ERROR:
            case LICENSE_CHECK_FAILED:
                return new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, ex);

            case SERVICE_MISSING:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, ex);

            default:
                return DSErr.auto(ex);
        }
    }

    /**
     * Signout until further sign-in
     */
    public static void signOut(Context ctx, DSAuthenticationOAuth2.Client clientId,
                               String scope) throws InterruptedException {
        // Signs out through a new client built with the same options, and blocks until the Google
        // sign-out task completes.
        UtilGoogleTask.await(getAuthClient(ctx, clientId, scope).signOut());
    }
}
