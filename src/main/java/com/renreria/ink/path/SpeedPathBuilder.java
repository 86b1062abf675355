package com.renreria.ink.path;

/**
 * A path builder whose width follows the drawing speed: speeds from the minimum to the maximum
 * (pixels per second) map to 0 to 1.
 */
public class SpeedPathBuilder extends PathBuilder {
	private float minSpeed = 0f;
	private float maxSpeed = 1f;
	private float lastX;
	private float lastY;
	private long lastTime;

	public void setNormalizationConfig(float minSpeed, float maxSpeed) {
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
	}

	@Override
	protected float normalize(float x, float y, long time, boolean first) {
		float t = 0f;
		if (!first) {
			long dt = Math.max(1, time - lastTime);
			float speed = (float) (Math.hypot(x - lastX, y - lastY) * 1000.0 / dt);
			t = maxSpeed > minSpeed ? (speed - minSpeed) / (maxSpeed - minSpeed) : 0f;
		}
		lastX = x;
		lastY = y;
		lastTime = time;
		return t;
	}
}
