/*
 * Provides one shared settings instance with no fields, for callers that need a Hashable carrying
 * no configuration; hashing it leaves the calculator unchanged.
 */
package com.brilaro.wdg.bitmap;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;

public final class VoidSettings implements Hashable {
    private static final VoidSettings sInstance = new VoidSettings();

    public static VoidSettings VOID() {
        return sInstance;
    }

    private VoidSettings() {
    }

    @Override
    public void hash(HashCalculator c) {
        // no op
    }
}
