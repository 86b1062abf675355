/*
 * Captures ImplArticleProvider.XtciParameters in an ExceptionalFunction. Given an OutputStream, it
 * returns the result of ImplArticleProvider._lambda$null$3 called with both.
 */
package de.brilaro.cewe.resources.internal;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$14 implements ExceptionalFunction {
    private final ImplArticleProvider.XtciParameters xtciParameters;

    private ImplArticleProvider$$Lambda$14(ImplArticleProvider.XtciParameters xtciParameters) {
        this.xtciParameters = xtciParameters;
    }

    public static ExceptionalFunction lambdaFactory$(ImplArticleProvider.XtciParameters xtciParameters) {
        return new ImplArticleProvider$$Lambda$14(xtciParameters);
    }

    @Override
    public Object apply(Object obj) {
        // Exceptions from the static method, including checked ones such as IOException, are
        // rethrown as the same object rather than wrapped.
        try {
            return ImplArticleProvider._lambda$null$3(this.xtciParameters, (OutputStream) obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // No value is ever returned; the RuntimeException return type exists only for the throw at
        // the call site.
        throw (T) th;
    }
}
