package de.brilaro.renreria.model;

/** A point of a drawing. */
public class PointF {
	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
