package com.renreria.ink.rasterization;

/** How a source layer or stroke is combined with the target. */
public enum BlendMode {
	/** source over target */
	BLENDMODE_NORMAL,
	/** source replaces target */
	BLENDMODE_OVERWRITE,
	/** source alpha removes target */
	BLENDMODE_ERASE
}
