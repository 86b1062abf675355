package de.brilaro.cewe.cmp2.textResources.userConfigTextResources;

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
 * The values a user's settings can take, as texts of a locale (e.g. the salutations).
 */
public class UserConfigTextResourcesEndpoint extends APIEndpoint {
    public UserConfigTextResourcesEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    /**
     * The salutations of the locale.
     */
    public Result<List<CMPTextResourceSalutation>, Err> get(@Nonnull String locale) {
        return EndpointCall.create(this, Method.GET, "salutations").anonymous().query("locale", locale).send(CMPTextResourceSalutation.listFactory());
    }
}
