/*
 * Captures an OrderingDetailsResponse in an ExceptionalFunction over an OutputStream that returns
 * ImplArticleProvider._lambda$null$2 called with both. It is built like the function for
 * _lambda$null$7 but targets a different method.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$13 implements ExceptionalFunction {
    private final OrderingDetailsResponse orderingDetailsResponse;

    private ImplArticleProvider$$Lambda$13(OrderingDetailsResponse orderingDetailsResponse) {
        this.orderingDetailsResponse = orderingDetailsResponse;
    }

    public static ExceptionalFunction lambdaFactory$(OrderingDetailsResponse orderingDetailsResponse) {
        return new ImplArticleProvider$$Lambda$13(orderingDetailsResponse);
    }

    @Override
    public Object apply(Object obj) {
        // A non-stream argument fails the cast with ClassCastException. The catch below takes that
        // in too and rethrows it unchanged.
        try {
            return ImplArticleProvider._lambda$null$2(this.orderingDetailsResponse, (OutputStream) obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // Erasure leaves this cast unchecked, so any Throwable, checked or not, leaves here as
        // itself.
        throw (T) th;
    }
}
