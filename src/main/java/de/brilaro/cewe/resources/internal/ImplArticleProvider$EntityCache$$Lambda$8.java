/*
 * Turns ImplArticleProvider.EntityCache._lambda$readOrderdetails$7 into a stateless
 * ExceptionalFunction over an InputStream.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$EntityCache$$Lambda$8 implements ExceptionalFunction {
    /**
     * With no fields to capture, one instance created at class load is returned by every
     * lambdaFactory$ call.
     */
    private static final ImplArticleProvider$EntityCache$$Lambda$8 instance = new ImplArticleProvider$EntityCache$$Lambda$8();

    private ImplArticleProvider$EntityCache$$Lambda$8() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        try {
            // Anything thrown while reading, checked or not, is rethrown as the same object, so
            // its original type is kept.
            return ImplArticleProvider.EntityCache._lambda$readOrderdetails$7((InputStream) obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
