/*
 * Estimates how fast a tracked value changes, in units per second, from its two most recent
 * distinct samples; velocity is NaN until two differing samples arrive or when both fall in the
 * same millisecond.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff;

public class VTracker {
	float lastValue;
	float velocity;
	long lastTime, deltaTime;

	public VTracker() {
		reset();
	}

	public void reset() {
		lastValue = Float.NaN;
		this.velocity = Float.NaN;
	}

	public void track(float x) {
		if (Float.isNaN(lastValue)) {
			lastValue = x;
			lastTime = System.currentTimeMillis();
			velocity = Float.NaN;
		} else {

			long tNew = System.currentTimeMillis();
			deltaTime = tNew - lastTime;
			// A repeated value keeps the old sample and time, so the next change is measured from
			// the last change: 100 then 130 twenty milliseconds later gives 1500 per second.
			if (lastValue == x) {
				//ignored here
			} else {
				if (deltaTime == 0) {
					velocity = Float.NaN;
				} else {
					velocity = ((x - lastValue) * 1000f / (tNew - lastTime));
				}
				lastValue = x;
				lastTime = tNew;
			}
		}
	}

	public float getVelocity() {
		return velocity;
	}

	/**
	 * Delta time for given velocity
	 */
	public long getDeltaTime() {
		return deltaTime;
	}
}
