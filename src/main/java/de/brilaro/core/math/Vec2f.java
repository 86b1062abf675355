package de.brilaro.core.math;

/**
 * A 2D vector. add, sub, mul and normalize give new vectors; normalizeEqual changes this one.
 */
public class Vec2f {
	private float mX;
	private float mY;

	public Vec2f(float x, float y) {
		mX = x;
		mY = y;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public Vec2f add(Vec2f o) {
		return new Vec2f(mX + o.mX, mY + o.mY);
	}

	public Vec2f sub(Vec2f o) {
		return new Vec2f(mX - o.mX, mY - o.mY);
	}

	public Vec2f mul(float f) {
		return new Vec2f(mX * f, mY * f);
	}

	public float length() {
		return (float) Math.sqrt(mX * mX + mY * mY);
	}

	/**
	 * This vector with length 1 (a zero vector stays zero).
	 */
	public Vec2f normalize() {
		float l = length();
		return l == 0 ? new Vec2f(0, 0) : new Vec2f(mX / l, mY / l);
	}

	/**
	 * Makes this vector length 1 (a zero vector stays zero).
	 */
	public Vec2f normalizeEqual() {
		float l = length();
		if (l != 0) {
			mX /= l;
			mY /= l;
		}
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec2f && ((Vec2f) o).mX == mX && ((Vec2f) o).mY == mY;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(mX) * 31 + Float.floatToIntBits(mY);
	}

	@Override
	public String toString() {
		return "(" + mX + ", " + mY + ")";
	}
}
