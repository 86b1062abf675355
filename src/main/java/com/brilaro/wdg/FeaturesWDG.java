package com.brilaro.wdg;

import std.Features;

/**
 * Application relevant features should be placed in this file too besides of core library
 * features, if so, the features should be globally unique. It is not necessary to
 * keep each non-directly used feature enabled, even if they are well tested. Just
 * remove any unused feature.
 */
public enum FeaturesWDG implements Features.Feature {
    PrintSrcAnalyzeIfDecodingFailed, PrintBitmapLookAndFeelCacheMisses;

    @Override
    public boolean isActive() {
        // The active state is looked up in the shared Features registry for this constant, not
        // stored on the enum.
        return Features.isActive(this);
    }
}
