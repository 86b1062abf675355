/*
 * Exposes a single read call that lists the locales an account may use.
 */
package de.brilaro.cewe.cmp2.account.cmpLocales;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.httpclient.Method;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * The locales an account can be registered with.
 */
public class CMPLocalesEndpoint extends APIEndpoint {
    public CMPLocalesEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<List<CMPLocale>, Err> get() {
        // The call is anonymous, so it sends no session id and works before any login, such as
        // during registration; CMPLocale.listFactory parses the body.
        return EndpointCall.create(this, Method.GET).anonymous().send(CMPLocale.listFactory());
    }
}
