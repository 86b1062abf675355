package com.brilaro.wdg;

/**
 * Picks mipmap levels of bitmaps for the image controller, which holds one instance; no level is
 * asked for yet, so it has no members.
 */
public final class MipmapCalculator {
}
