package de.brilaro.renreria.ui;

import android.graphics.Bitmap;
import android.view.View;

import de.brilaro.renreria.model.Drawing;

/** A view to draw ink strokes into a drawing, on top of a background bitmap. */
public interface IDrawingArea {
	Drawing getCurrentDrawing();

	View getMainView();

	void setBackgroundBitmap(Bitmap bitmap);

	/** Redraws the drawing into the area. */
	void updateDrawingBitmap();

	/** true smooths every value of the path points, false the width only */
	void setSmoothAll(boolean smoothAll);

	boolean getSmoothAll();

	void destroy();
}
