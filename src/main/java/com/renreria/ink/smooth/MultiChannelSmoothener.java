package com.renreria.ink.smooth;

import java.nio.FloatBuffer;

/**
 * Smooths the enabled channels of interleaved path points (stride values per point) with double
 * exponential smoothing, continuing over successive calls until {@link #reset()}.
 */
public class MultiChannelSmoothener {
	private static final float ALPHA = 0.5f;

	/** The smoothed points of one call. */
	public static class SmoothingResult {
		private final FloatBuffer points;
		private final int size;

		SmoothingResult(float[] points) {
			this.points = FloatBuffer.wrap(points);
			this.size = points.length;
		}

		public FloatBuffer getSmoothedPoints() {
			return points;
		}

		/** @return the number of floats */
		public int getSize() {
			return size;
		}
	}

	private final int stride;
	private final boolean[] enabled;
	private final float[] level;
	private final float[] trend;
	private int count;

	public MultiChannelSmoothener(int stride) {
		this.stride = stride;
		this.enabled = new boolean[stride];
		this.level = new float[stride];
		this.trend = new float[stride];
	}

	public void enableChannel(int channel) {
		enabled[channel] = true;
	}

	public void disableChannel(int channel) {
		enabled[channel] = false;
	}

	public void reset() {
		count = 0;
	}

	/**
	 * @param size number of floats to smooth
	 * @param finish true for the last part of a path, which ends at the last input point
	 */
	public SmoothingResult smooth(FloatBuffer points, int size, boolean finish) {
		final float[] result = new float[size];
		final float[] savedLevel = level.clone();
		final float[] savedTrend = trend.clone();
		final int savedCount = count;
		for (int p = 0; p + stride <= size; p += stride) {
			for (int c = 0; c < stride; c++) {
				float value = points.get(p + c);
				if (!enabled[c]) {
					result[p + c] = value;
					continue;
				}
				if (count == 0) {
					level[c] = value;
					trend[c] = 0f;
				} else {
					float previous = level[c];
					level[c] = ALPHA * value + (1 - ALPHA) * (level[c] + trend[c]);
					trend[c] = ALPHA * (level[c] - previous) + (1 - ALPHA) * trend[c];
				}
				result[p + c] = level[c];
			}
			count++;
		}
		if (finish && size >= stride) {
			// the path ends exactly at its last input point; a preliminary part leaves no state behind
			for (int c = 0; c < stride; c++) {
				result[size - stride + c] = points.get(size - stride + c);
			}
			System.arraycopy(savedLevel, 0, level, 0, stride);
			System.arraycopy(savedTrend, 0, trend, 0, stride);
			count = savedCount;
		}
		return new SmoothingResult(result);
	}
}
