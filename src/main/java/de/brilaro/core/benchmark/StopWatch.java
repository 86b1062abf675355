package de.brilaro.core.benchmark;

/**
 * Measures the time between start and stop.
 */
public class StopWatch {
	private long mStart;
	private long mStop = -1;

	public StopWatch start() {
		mStart = System.nanoTime();
		mStop = -1;
		return this;
	}

	public StopWatch stop() {
		mStop = System.nanoTime();
		return this;
	}

	/**
	 * The measured time; while running, the time so far.
	 */
	public long getAsMilliseconds() {
		return ((mStop < 0 ? System.nanoTime() : mStop) - mStart) / 1000000;
	}
}
