package de.brilaro.cewe.cmp2.account.sso.session;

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
 * Login with a session token of the order system that is connected to a cloud account.
 */
public class SSOSessionEndpoint extends APIEndpoint {
    public SSOSessionEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<CMPSession, Err> post(@Nonnull CMPXTCILogin login) {
        return EndpointCall.create(this, Method.POST).anonymous().json(login.toJSON()).send(CMPSession.factory());
    }
}
