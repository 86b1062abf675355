/*
 * Captures an ImplArticleProvider and two Lists into a Function over a DataSourceTransaction. Its
 * apply calls ImplArticleProvider._lambda$getTemplates_wiz$13 with them, then the transaction.
 */
package de.brilaro.cewe.resources.internal;

import java.util.List;

import std.Function;
import std.datasource.DataSourceTransaction;

final class ImplArticleProvider$$Lambda$9 implements Function {
    private final ImplArticleProvider implArticleProvider;
    private final List list;
    private final List list2;

    private ImplArticleProvider$$Lambda$9(ImplArticleProvider implArticleProvider, List list, List list2) {
        this.implArticleProvider = implArticleProvider;
        this.list = list;
        this.list2 = list2;
    }

    public static Function lambdaFactory$(ImplArticleProvider implArticleProvider, List list, List list2) {
        // list and list2 share a type, so their order here, in the constructor and in apply must
        // stay the same. A swap still compiles but exchanges the two lists.
        return new ImplArticleProvider$$Lambda$9(implArticleProvider, list, list2);
    }

    @Override
    public Object apply(Object obj) {
        return ImplArticleProvider._lambda$getTemplates_wiz$13(this.implArticleProvider, this.list, this.list2, (DataSourceTransaction) obj);
    }
}
