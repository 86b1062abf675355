/*
 * Adapts ImplArticleProvider._lambda$null$12 to the relational Function interface by casting each
 * argument to Entry; a null argument passes through.
 */
package de.brilaro.cewe.resources.internal;

import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.relational.Function;

final class ImplArticleProvider$$Lambda$10 implements Function {
    /**
     * The class holds no state, so one instance is made when the class loads and every
     * lambdaFactory$ call returns that same object.
     */
    private static final ImplArticleProvider$$Lambda$10 instance = new ImplArticleProvider$$Lambda$10();

    private ImplArticleProvider$$Lambda$10() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return ImplArticleProvider._lambda$null$12((Entry) obj);
    }
}
