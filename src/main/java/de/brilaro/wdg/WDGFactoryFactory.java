package de.brilaro.wdg;

import android.graphics.Paint;

/**
 * Creates the graphics objects of the text layout.
 */
public final class WDGFactoryFactory {

	private WDGFactoryFactory() {
	}

	/** @return a new anti aliased text paint with the default typeface and size */
	public static WDPaint createPaint() {
		return new WDPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
	}
}
