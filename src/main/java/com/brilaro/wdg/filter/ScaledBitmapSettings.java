package com.brilaro.wdg.filter;

import de.brilaro.property.DefineFloat;
import de.brilaro.property.Property;

/**
 * Settings of a filter that depends on how much the bitmap is scaled against the original image.
 */
public interface ScaledBitmapSettings extends FilterSettings {
    @DefineFloat(1f)
    Property<Float> bitmapScale();
}
