/*
 * Packs three Paths, a PricelistResponse, an OrderingDetailsResponse and
 * ImplArticleProvider.XtciParameters into a Function over a DataSourceTransaction. Its apply hands
 * all six values, then the transaction, to ImplArticleProvider._lambda$insertBlobs$4.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

final class ImplArticleProvider$$Lambda$2 implements Function {
    private final Path path;
    private final PricelistResponse pricelistResponse;
    private final Path path2;
    private final OrderingDetailsResponse orderingDetailsResponse;
    private final Path path3;
    private final ImplArticleProvider.XtciParameters xtciParameters;

    private ImplArticleProvider$$Lambda$2(Path path, PricelistResponse pricelistResponse, Path path2, OrderingDetailsResponse orderingDetailsResponse, Path path3, ImplArticleProvider.XtciParameters xtciParameters) {
        this.path = path;
        this.pricelistResponse = pricelistResponse;
        this.path2 = path2;
        this.orderingDetailsResponse = orderingDetailsResponse;
        this.path3 = path3;
        this.xtciParameters = xtciParameters;
    }

    /**
     * The six values keep one order from this factory through the constructor and into the call in
     * apply. Because path, path2 and path3 share a type, swapping any two still compiles but gives
     * the static method the wrong Path.
     */
    public static Function lambdaFactory$(Path path, PricelistResponse pricelistResponse, Path path2, OrderingDetailsResponse orderingDetailsResponse, Path path3, ImplArticleProvider.XtciParameters xtciParameters) {
        return new ImplArticleProvider$$Lambda$2(path, pricelistResponse, path2, orderingDetailsResponse, path3, xtciParameters);
    }

    @Override
    public Object apply(Object obj) {
        // A null transaction is passed on as null; an argument of another type throws
        // ClassCastException.
        return ImplArticleProvider._lambda$insertBlobs$4(this.path, this.pricelistResponse, this.path2, this.orderingDetailsResponse, this.path3, this.xtciParameters, (DataSourceTransaction) obj);
    }
}
