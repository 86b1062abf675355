package de.brilaro.cewe.cmp2.account.sso.connect;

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
 * The connection between one session token of the order system and a cloud account.
 */
public class ConnectEndpoint extends APIEndpoint {
    public ConnectEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    /**
     * Connects the token to the account of the current session.
     */
    public Result<None, Err> post(@Nonnull CMPSSOLoginWithToken login) {
        return EndpointCall.create(this, Method.POST).json(login.toJSON()).send(NoneReponseFactory.factory());
    }

    /**
     * Asks whether the token is connected to an account.
     *
     * @param authenticated true to send the current session with the request
     */
    public Result<CMPSSOConnected, Err> get(boolean authenticated) {
        EndpointCall call = EndpointCall.create(this, Method.GET);
        if (!authenticated) {
            call.anonymous();
        }
        return call.send(CMPSSOConnected.factory());
    }
}
