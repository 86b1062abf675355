/*
 * Turns ImplArticleProvider.EntityCache._lambda$getArticles$0 into a Predicate over
 * ArticleCategory, bound to the one EntityCache captured at creation.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Predicate;

final class ImplArticleProvider$EntityCache$$Lambda$1 implements Predicate {
    private final ImplArticleProvider.EntityCache entityCache;

    private ImplArticleProvider$EntityCache$$Lambda$1(ImplArticleProvider.EntityCache entityCache) {
        this.entityCache = entityCache;
    }

    public static Predicate lambdaFactory$(ImplArticleProvider.EntityCache entityCache) {
        return new ImplArticleProvider$EntityCache$$Lambda$1(entityCache);
    }

    @Override
    public boolean apply(Object obj) {
        // A non-ArticleCategory argument throws ClassCastException, while null passes through to
        // the static method.
        return ImplArticleProvider.EntityCache._lambda$getArticles$0(this.entityCache, (ArticleCategory) obj);
    }
}
