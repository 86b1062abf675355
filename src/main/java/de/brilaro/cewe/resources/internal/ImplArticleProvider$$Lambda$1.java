/*
 * Packs an ImplArticleProvider, a Connection, a PricelistResponse and a List into a Function over
 * a DataSourceTransaction. Its apply passes all four values, then that transaction, to
 * ImplArticleProvider._lambda$internalUpdate$0.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.PricelistResponse;

import java.sql.Connection;
import java.util.List;

import std.Function;
import std.datasource.DataSourceTransaction;

final class ImplArticleProvider$$Lambda$1 implements Function {
    private final ImplArticleProvider implArticleProvider;
    private final Connection connection;
    private final PricelistResponse pricelistResponse;
    private final List list;

    private ImplArticleProvider$$Lambda$1(ImplArticleProvider implArticleProvider, Connection connection, PricelistResponse pricelistResponse, List list) {
        this.implArticleProvider = implArticleProvider;
        this.connection = connection;
        this.pricelistResponse = pricelistResponse;
        // Each field keeps the reference it was given. Entries added to the list after creation
        // are therefore visible when apply runs.
        this.list = list;
    }

    public static Function lambdaFactory$(ImplArticleProvider implArticleProvider, Connection connection, PricelistResponse pricelistResponse, List list) {
        return new ImplArticleProvider$$Lambda$1(implArticleProvider, connection, pricelistResponse, list);
    }

    @Override
    public Object apply(Object obj) {
        // A null argument passes the cast and reaches the static method as null. An object that is
        // not a DataSourceTransaction throws ClassCastException before the call.
        return ImplArticleProvider._lambda$internalUpdate$0(this.implArticleProvider, this.connection, this.pricelistResponse, this.list, (DataSourceTransaction) obj);
    }
}
