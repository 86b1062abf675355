/*
 * Captures an AddOn in an ExceptionalFunction. Given an OutputStream, it returns the result of
 * ImplArticleProvider._lambda$insertAddons$10 called with the AddOn and that stream.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.AddOn;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$7 implements ExceptionalFunction {
    private final AddOn addOn;

    private ImplArticleProvider$$Lambda$7(AddOn addOn) {
        this.addOn = addOn;
    }

    public static ExceptionalFunction lambdaFactory$(AddOn addOn) {
        return new ImplArticleProvider$$Lambda$7(addOn);
    }

    @Override
    public Object apply(Object obj) {
        // A ClassCastException from the cast and any exception from the static method are both
        // caught here. Each is thrown on as the same object.
        try {
            return ImplArticleProvider._lambda$insertAddons$10(this.addOn, (OutputStream) obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The return type serves only the throw at the call site; no value ever comes back.
        throw (T) th;
    }
}
