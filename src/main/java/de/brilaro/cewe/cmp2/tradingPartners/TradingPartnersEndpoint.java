/*
 * Lists the trading partners: get sends an anonymous GET to this node's own path, with no query or
 * body, and parses the answer with CMPTradingPartner.listFactory.
 */
package de.brilaro.cewe.cmp2.tradingPartners;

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
 * The trading partners (key accounts) whose customers can use the service.
 */
public class TradingPartnersEndpoint extends APIEndpoint {
    public TradingPartnersEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<List<CMPTradingPartner>, Err> get() {
        // Marked anonymous(), as the redirect call is, so that no login is needed.
        return EndpointCall.create(this, Method.GET).anonymous().send(CMPTradingPartner.listFactory());
    }
}
