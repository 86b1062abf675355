/*
 * Captures a Transfer in an ExceptionalFunction. Given an OutputStream, it returns the result of
 * ImplArticleProvider._lambda$insertTransfers$11 called with the Transfer and that stream.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.Transfer;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$8 implements ExceptionalFunction {
    private final Transfer transfer;

    private ImplArticleProvider$$Lambda$8(Transfer transfer) {
        this.transfer = transfer;
    }

    public static ExceptionalFunction lambdaFactory$(Transfer transfer) {
        return new ImplArticleProvider$$Lambda$8(transfer);
    }

    @Override
    public Object apply(Object obj) {
        // Checked exceptions from writing the Transfer escape apply unchanged through rethrow,
        // even though apply declares none.
        try {
            return ImplArticleProvider._lambda$insertTransfers$11(this.transfer, (OutputStream) obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // Erasure turns the cast to T into a no-op, so whatever Throwable arrives is thrown as
        // itself.
        throw (T) th;
    }
}
