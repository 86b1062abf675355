package de.brilaro.renreria.ui;

import android.content.Context;

import de.brilaro.renreria.model.Drawing;

/** Creates drawing areas. */
public final class DrawingAreas {

	private DrawingAreas() {
	}

	/** @return a drawing area shown in a texture view */
	public static IDrawingArea createTextureViewArea(Context context, Drawing drawing, DrawingToolbar toolbar) {
		return new DrawingArea4(context, drawing, toolbar);
	}

}
