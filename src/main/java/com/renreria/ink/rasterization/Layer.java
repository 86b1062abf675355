/*
 * Holds one ARGB_8888 bitmap of fixed size until dispose recycles it; from then on every bitmap or
 * size access throws IllegalStateException.
 */
package com.renreria.ink.rasterization;

import android.graphics.Bitmap;

/** A pixel layer of an ink canvas. */
public class Layer {
	private Bitmap bitmap;

	Layer(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	Bitmap getBitmap() {
		if (bitmap == null) {
			throw new IllegalStateException("layer is disposed");
		}
		return bitmap;
	}

	public int getWidth() {
		return getBitmap().getWidth();
	}

	public int getHeight() {
		return getBitmap().getHeight();
	}

	public void dispose() {
		if (bitmap != null) {
			bitmap.recycle();
			// Clearing the field makes a second dispose do nothing and lets isDisposed report
			// true.
			bitmap = null;
		}
	}

	public boolean isDisposed() {
		return bitmap == null;
	}
}
