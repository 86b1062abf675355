/*
 * Captures a ReloadableResourcesCache, a String and a Keyaccount into a Function over a None
 * value. Its apply forwards the three values and that argument to
 * ImplArticleProvider._lambda$updateKeyAccountLogo$6.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Keyaccount;

import std.Function;
import std.None;

final class ImplArticleProvider$$Lambda$4 implements Function {
    private final ReloadableResourcesCache reloadableResourcesCache;
    private final String str;
    private final Keyaccount keyaccount;

    private ImplArticleProvider$$Lambda$4(ReloadableResourcesCache reloadableResourcesCache, String str, Keyaccount keyaccount) {
        this.reloadableResourcesCache = reloadableResourcesCache;
        this.str = str;
        // References are stored as given, so a later change inside the cache or the Keyaccount
        // object is seen when apply runs.
        this.keyaccount = keyaccount;
    }

    public static Function lambdaFactory$(ReloadableResourcesCache reloadableResourcesCache, String str, Keyaccount keyaccount) {
        return new ImplArticleProvider$$Lambda$4(reloadableResourcesCache, str, keyaccount);
    }

    @Override
    public Object apply(Object obj) {
        // The argument must be a None or null; anything else fails the cast with
        // ClassCastException before the call.
        return ImplArticleProvider._lambda$updateKeyAccountLogo$6(this.reloadableResourcesCache, this.str, this.keyaccount, (None) obj);
    }
}
