/*
 * Captures a Path and an OrderingDetailsResponse into a Function over a DataSourceTransaction. Its
 * apply forwards both, then the transaction, to
 * ImplArticleProvider._lambda$updateOrderingDetails$8.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

final class ImplArticleProvider$$Lambda$5 implements Function {
    private final Path path;
    private final OrderingDetailsResponse orderingDetailsResponse;

    private ImplArticleProvider$$Lambda$5(Path path, OrderingDetailsResponse orderingDetailsResponse) {
        this.path = path;
        this.orderingDetailsResponse = orderingDetailsResponse;
    }

    public static Function lambdaFactory$(Path path, OrderingDetailsResponse orderingDetailsResponse) {
        return new ImplArticleProvider$$Lambda$5(path, orderingDetailsResponse);
    }

    @Override
    public Object apply(Object obj) {
        // A null argument reaches the static method as null. An argument of another type throws
        // ClassCastException before the call.
        return ImplArticleProvider._lambda$updateOrderingDetails$8(this.path, this.orderingDetailsResponse, (DataSourceTransaction) obj);
    }
}
