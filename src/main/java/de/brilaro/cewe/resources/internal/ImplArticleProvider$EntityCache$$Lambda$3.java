/*
 * Turns ImplArticleProvider.EntityCache._lambda$readTransfer$2 into a stateless
 * ExceptionalFunction over an InputStream.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$3 implements ExceptionalFunction {
    /**
     * The class has no fields, so a single shared instance is created at class load and
     * lambdaFactory$ always returns it.
     */
    private static final ImplArticleProvider$EntityCache$$Lambda$3 instance = new ImplArticleProvider$EntityCache$$Lambda$3();

    private ImplArticleProvider$EntityCache$$Lambda$3() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        try {
            // Exceptions from the read, including checked ones, are thrown on unchanged instead of
            // being wrapped.
            return ImplArticleProvider.EntityCache._lambda$readTransfer$2((InputStream) obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
