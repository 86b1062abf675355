package com.brilaro.wdg.filter;

import com.brilaro.wdg.SubBitmapIntrinsics;

import de.brilaro.property.DefineObject;
import de.brilaro.property.Property;

/**
 * Settings of a filter that works on the visible part of the image, as placed by the user.
 */
public interface SubBitmapIntrinsicSettings extends FilterSettings {
    @DefineObject
    Property<SubBitmapIntrinsics> subBitmap();
}
