package de.brilaro.cewe.cmp2.system.redirect;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.httpclient.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * Web pages of the service the app sends the customer to.
 */
public class RedirectEndpoint extends APIEndpoint {
    public RedirectEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    /**
     * Works without a session, as it is asked when a login is refused.
     */
    public Result<CMPUrl, Err> get(@Nonnull RedirectType type) {
        return EndpointCall.create(this, Method.GET).anonymous().query("type", type.getValue()).send(CMPUrl.factory());
    }

    public enum RedirectType {
        /**
         * Where storage (and with it an expired account) can be bought.
         */
        Storage("storage");

        @Nonnull
        private final String value;

        RedirectType(@Nonnull String value) {
            this.value = value;
        }

        @Nonnull
        public String getValue() {
            return value;
        }
    }
}
