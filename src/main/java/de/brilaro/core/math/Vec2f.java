package de.brilaro.core.math;

/**
 * A 2D vector. add, sub, mul and normalize give new vectors; normalizeEqual changes this one.
 */
public class Vec2f {
	public float x;
	public float y;

	public Vec2f(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Vec2f add(Vec2f o) {
		return new Vec2f(x + o.x, y + o.y);
	}

	public Vec2f sub(Vec2f o) {
		return new Vec2f(x - o.x, y - o.y);
	}

	public Vec2f mul(float f) {
		return new Vec2f(x * f, y * f);
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * This vector with length 1 (a zero vector stays zero).
	 */
	public Vec2f normalize() {
		float l = length();
		return l == 0 ? new Vec2f(0, 0) : new Vec2f(x / l, y / l);
	}

	/**
	 * Makes this vector length 1 (a zero vector stays zero).
	 */
	public Vec2f normalizeEqual() {
		float l = length();
		if (l != 0) {
			x /= l;
			y /= l;
		}
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec2f && ((Vec2f) o).x == x && ((Vec2f) o).y == y;
	}

	@Override
	public int hashCode() {
		return (x == 0 ? 0 : Float.floatToIntBits(x)) * 31 + (y == 0 ? 0 : Float.floatToIntBits(y));
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
