package de.brilaro.core.math;

/**
 * A 3D vector whose operations change it and return it.
 */
public class Vec3f {
	public float x;
	public float y;
	public float z;

	public Vec3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3f add(Vec3f o) {
		x += o.x;
		y += o.y;
		z += o.z;
		return this;
	}

	public Vec3f sub(Vec3f o) {
		x -= o.x;
		y -= o.y;
		z -= o.z;
		return this;
	}

	public Vec3f scale(float f) {
		x *= f;
		y *= f;
		z *= f;
		return this;
	}
}
