package com.renreria.ink.rasterization;

/** Brush, color and width of strokes; a NaN width takes the width of each path point. */
public class StrokePaint {
	private final StrokeBrush brush;
	private int color;
	private float width = Float.NaN;

	public StrokePaint(StrokeBrush brush) {
		this.brush = brush;
	}

	public StrokeBrush getBrush() {
		return brush;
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
}
