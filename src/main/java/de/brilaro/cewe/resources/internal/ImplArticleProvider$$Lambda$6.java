/*
 * Captures an Article in an ExceptionalFunction. Given an OutputStream, it returns the result of
 * ImplArticleProvider._lambda$insertArticles$9 called with the Article and that stream.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.Article;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$6 implements ExceptionalFunction {
    private final Article article;

    private ImplArticleProvider$$Lambda$6(Article article) {
        this.article = article;
    }

    public static ExceptionalFunction lambdaFactory$(Article article) {
        return new ImplArticleProvider$$Lambda$6(article);
    }

    @Override
    public Object apply(Object obj) {
        // Anything thrown, checked exceptions included, is rethrown as the same object, so the
        // caller receives the original exception rather than a wrapper.
        try {
            return ImplArticleProvider._lambda$insertArticles$9(this.article, (OutputStream) obj);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, bypassing the compiler's checked exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The unchecked cast cannot fail at run time, so this line always throws and never
        // returns.
        throw (T) th;
    }
}
