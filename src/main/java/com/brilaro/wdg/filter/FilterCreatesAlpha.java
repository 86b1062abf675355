package com.brilaro.wdg.filter;

/**
 * Trait of a filter whose result has transparent pixels even for an opaque source.
 */
public final class FilterCreatesAlpha {
    private FilterCreatesAlpha() {
    }
}
