/*
 * Captures a ReloadableResourcesCache, a String, a Date and a Keyaccount into a Function over a
 * Long. Its apply forwards the four values and that Long to
 * ImplArticleProvider._lambda$updateKeyAccountLogo$5.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Keyaccount;

import java.util.Date;

import std.Function;

final class ImplArticleProvider$$Lambda$3 implements Function {
    private final ReloadableResourcesCache reloadableResourcesCache;
    private final String str;
    private final Date date;
    private final Keyaccount keyaccount;

    private ImplArticleProvider$$Lambda$3(ReloadableResourcesCache reloadableResourcesCache, String str, Date date, Keyaccount keyaccount) {
        this.reloadableResourcesCache = reloadableResourcesCache;
        this.str = str;
        this.date = date;
        this.keyaccount = keyaccount;
    }

    public static Function lambdaFactory$(ReloadableResourcesCache reloadableResourcesCache, String str, Date date, Keyaccount keyaccount) {
        return new ImplArticleProvider$$Lambda$3(reloadableResourcesCache, str, date, keyaccount);
    }

    @Override
    public Object apply(Object obj) {
        // The cast demands a Long exactly. A boxed Integer 42 throws ClassCastException instead of
        // widening to 42L, while null passes through as null.
        return ImplArticleProvider._lambda$updateKeyAccountLogo$5(this.reloadableResourcesCache, this.str, this.date, this.keyaccount, (Long) obj);
    }
}
