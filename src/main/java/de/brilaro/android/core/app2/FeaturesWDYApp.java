package de.brilaro.android.core.app2;

import std.Features;

/**
 * Switches of the application framework, kept in the global {@link Features} registry.
 */
public enum FeaturesWDYApp implements Features.Feature {
    /**
     * Drops the fragment state from the saved instance state, so that no fragment is restored
     * into an activity whose user interface states are built again from scratch.
     */
    ClearFragmentManagerOnSavedInstance;

    @Override
    public boolean isActive() {
        return Features.isActive(this);
    }
}
