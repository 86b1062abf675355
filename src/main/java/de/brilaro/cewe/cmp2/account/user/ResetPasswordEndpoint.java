/*
 * Posts a JSON body with the single key "login" to this endpoint's path as an anonymous call, and
 * returns None or the error in a Result.
 */
package de.brilaro.cewe.cmp2.account.user;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

/**
 * Asks the service to mail a password reset link to the login.
 */
public class ResetPasswordEndpoint extends APIEndpoint {
    public ResetPasswordEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<None, Err> post(@Nonnull String login) {
        JSONObject json = new JSONObject();
        // The login is put into the body as given, with no check for empty values, so the service
        // alone decides whether it accepts it.
        json.put("login", login);
        return EndpointCall.create(this, Method.POST).anonymous().json(json).send(NoneReponseFactory.factory());
    }
}
