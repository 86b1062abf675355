/*
 * Captures a PricelistResponse in an ExceptionalFunction. Given an OutputStream, it returns the
 * result of ImplArticleProvider._lambda$null$1 called with both.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.PricelistResponse;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$12 implements ExceptionalFunction {
    private final PricelistResponse pricelistResponse;

    private ImplArticleProvider$$Lambda$12(PricelistResponse pricelistResponse) {
        this.pricelistResponse = pricelistResponse;
    }

    public static ExceptionalFunction lambdaFactory$(PricelistResponse pricelistResponse) {
        return new ImplArticleProvider$$Lambda$12(pricelistResponse);
    }

    @Override
    public Object apply(Object obj) {
        // Any Throwable, checked or not, is caught and thrown again as the same object. The caller
        // sees the stream's own exception type rather than a wrapper.
        try {
            return ImplArticleProvider._lambda$null$1(this.pricelistResponse, (OutputStream) obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The declared RuntimeException return only lets the caller write throw rethrow(th);
        // control never gets past this line.
        throw (T) th;
    }
}
