/*
 * Holds the values a stroke is drawn with as plain mutable fields. The copy constructor gives an
 * independent instance, so later setter calls on one do not change the other.
 */
package de.brilaro.renreria.model;

import android.graphics.Color;

/** The pen a stroke is drawn with: color, width, variable width and whether it erases. */
public class PenSettings {
	private int color = Color.BLACK;
	/**
	 * Defaults for a new pen: black, width 10, fixed width, drawing rather than erasing.
	 */
	private float width = 10f;
	private boolean variableWidth;
	private boolean eraser;

	public PenSettings() {
	}

	public PenSettings(PenSettings other) {
		this.color = other.color;
		this.width = other.width;
		this.variableWidth = other.variableWidth;
		this.eraser = other.eraser;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public boolean isVariableWidth() {
		return variableWidth;
	}

	public void setVariableWidth(boolean variableWidth) {
		this.variableWidth = variableWidth;
	}

	public boolean isEraser() {
		return eraser;
	}

	public void setEraser(boolean eraser) {
		this.eraser = eraser;
	}
}
