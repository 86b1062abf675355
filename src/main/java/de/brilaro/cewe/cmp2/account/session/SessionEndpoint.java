package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.httpclient.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

/**
 * Login (post) and logout (delete) of a customer. The login does not store the session on the
 * API: callers decide whether to use it (API.setSession).
 */
public class SessionEndpoint extends APIEndpoint {
    public SessionEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<CMPSession, Err> post(@Nonnull CMPLoginWithPassword login) {
        return EndpointCall.create(this, Method.POST).anonymous().json(login.toJSON()).send(CMPSession.factory());
    }

    public Result<CMPSession, Err> post(@Nonnull CMPLoginWithToken login) {
        return EndpointCall.create(this, Method.POST).anonymous().json(login.toJSON()).send(CMPSession.factory());
    }

    /**
     * Ends the current session on the server.
     */
    public Result<None, Err> delete() {
        return EndpointCall.create(this, Method.DELETE).send(NoneReponseFactory.factory());
    }
}
