package de.brilaro.cewe.cmp2.account.user;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.httpclient.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * Registration of new users and password resets.
 */
public class UserEndpoint extends APIEndpoint {
    public final ResetPasswordEndpoint resetPassword;

    public UserEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
        resetPassword = new ResetPasswordEndpoint(api, this, "resetPassword");
    }

    /**
     * Creates the user; the answer is the (upload-only) session of the new account.
     */
    public Result<CMPSession, Err> post(@Nonnull CMPNewUser user) {
        return EndpointCall.create(this, Method.POST).anonymous().json(user.toJSON()).send(CMPSession.factory());
    }
}
