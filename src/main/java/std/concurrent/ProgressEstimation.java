package std.concurrent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Wraps an existing {@link Progress} implementation and estimates the time left until finished.
 * 
 */
public final class ProgressEstimation implements Progress<Float> {

	private final Progress<Float> mDelegate;
	private final StringBuilder mBuffer;
	private final DecimalFormat mPercent;

	private long mStarted;
	private long mPointsMeasured;
	private float mLastProgress;
	private long mLastProgressTime;
	private double mLastTimeLeft;
	private int mMaxTimes = 100;
	private List<Double> mNormalizedDurations;
	private List<Double> mDistribution;

	private ProgressEstimation(final Progress<Float> aDelegate) {
		mDelegate = aDelegate;
		mBuffer = new StringBuilder();
		mPercent = new DecimalFormat("##0.00");
		mNormalizedDurations = new ArrayList<>();
		mDistribution = new ArrayList<>();

	}

	/**
	 * Wraps the given progress.
	 */
	public static ProgressEstimation wrap(final Progress<Float> aDelegate) {
		return new ProgressEstimation(aDelegate);
	}

	/**
	 * Creates a standalone progress estimation to calculate the remaining time for some specific task.
	 */
	public static ProgressEstimation createStandalone() {
		return new ProgressEstimation(new Progress<Float>() {

			@Override
			public boolean isInterrupted() {
				return false;
			}

			@Override
			public void publishProgress(Float aProgress) {

			}
		});
	}

	/**
	 * Pointing where the task is currently at.
	 * 
	 * @return the last published progress.
	 */
	public float getProgress() {
		return mLastProgress;
	}

	@Override
	public void publishProgress(final Float aProgress) {
		mPointsMeasured++;

		// The first publish only records the start time; durations are measured from the second
		// publish on.
		if (mLastProgressTime > 0) {
			long now = System.currentTimeMillis();
			double progressDifference = aProgress - mLastProgress;
			double timeDifference = now - mLastProgressTime;
			mLastProgressTime = now;
			// Milliseconds per full unit of progress. Example: 0.1 to 0.2 in 500 ms gives 5000. A
			// repeated progress value divides by zero and gives Infinity, which sorts to the end
			// of the distribution.
			double normalizedDuration = timeDifference / progressDifference;
			// Removal happens only once the size exceeds mMaxTimes, so up to mMaxTimes + 1 samples
			// are kept, oldest dropped first.
			if (mNormalizedDurations.size() > mMaxTimes) {
				mNormalizedDurations.remove(0);
			}

			mNormalizedDurations.add(normalizedDuration);
		} else {
			mLastProgressTime = System.currentTimeMillis();
			mStarted = mLastProgressTime;
		}

		mLastProgress = aProgress;

		mDelegate.publishProgress(aProgress);
	}

	@Override
	public boolean isInterrupted() {
		return mDelegate.isInterrupted();
	}

	/**
	 * Returns the timestamp when the mission was started (the time the first progressed was published). 0 is returned if
	 * {@link #publishProgress(Float)} has never been called before.
	 */
	public long getStartedAt() {
		return mStarted;
	}

	/**
	 * Returns the duration in milliseconds since the mission is active.
	 * 
	 * @return 0 if {@link #publishProgress(Float)} has never been called before.
	 */
	public long getDuration() {
		if (getStartedAt() == 0) {
			return 0;
		}

		return System.currentTimeMillis() - getStartedAt();
	}

	/**
	 * Gets the time in milliseconds left until the task is considered to be finished (progress = 1.0f).
	 * 
	 * An approximation is done as soon as a first progress point is passed. The result will get more accurate the more
	 * often progress points are passed.
	 * 
	 * @return -1 if no approximation can be computed.
	 */
	public long getTimeLeft() {
		// -1 for a negative progress or before the second publish, when no duration exists yet.
		if (mLastProgress < 0 || mNormalizedDurations.size() == 0) {
			return -1;
		}

		// Sorted in a copy so mNormalizedDurations keeps arrival order for evicting the oldest
		// sample.
		mDistribution.clear();
		mDistribution.addAll(mNormalizedDurations);
		Collections.sort(mDistribution);

		double avg = 0;
		int middle = mDistribution.size() / 2;
		// At least 11 samples keep middle - 5 and middle + 5 inside the list. Example: size 11,
		// middle 5, indices 0 to 10.
		if (mDistribution.size() > 10) {
			// average of the 11 values around the median
			for (int i = middle - 5; i <= middle + 5; i++) {
				avg += mDistribution.get(i);
			}

			avg = avg / 11;
		} else {
			for (int i = 0; i < mDistribution.size(); i++) {
				avg += mDistribution.get(i);
			}

			avg = avg / mDistribution.size();
		}

		// Example: progress 0.75 and average 4000 ms per unit leaves 1000 ms.
		double timeLeft = (1.0f - mLastProgress) * avg;
		return Math.round(timeLeft);
	}

	/**
	 * Returns {@link #getTimeLeft()} converted to the given unit.
	 * 
	 * @param unit
	 *            The unit to convert the time left to.
	 * @see #getTimeLeft()
	 */
	public long getTimeLeft(TimeUnit unit) {
		// The -1 result is scaled as well: SECONDS or coarser truncate it to 0, finer units
		// multiply it.
		return unit.convert(getTimeLeft(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Whether the approximated time left is most likely to be reasonable, meaning it provides a value with an expected
	 * slow deviation.
	 */
	public boolean isReasonable() {
		// Needs more than mMaxTimes publishes and more than 10 seconds since the first one.
		return mPointsMeasured > mMaxTimes && getDuration() > 1000 * 10;
	}

	/**
	 * @return the time left in a human readable form. Example: 16:54.
	 * @see #isReasonable()
	 */
	public String toStringTimeLeft() {
		// mBuffer is shared by all toString methods; the lock keeps concurrent calls from
		// interleaving. With no estimate, -1 ms prints "00:00".
		synchronized (mBuffer) {
			mBuffer.setLength(0);

			long timeLeft = getTimeLeft();
			long minutes = getMinutes(timeLeft);
			if (minutes < 10) {
				mBuffer.append('0');
			}

			mBuffer.append(minutes);
			mBuffer.append(':');
			long secondsRest = getSecondsRest(timeLeft);
			if (secondsRest < 10) {
				mBuffer.append('0');
			}

			mBuffer.append(secondsRest);
			return mBuffer.toString();
		}
	}

	/**
	 * @return the time since the task was started in a human readable form. Example: 16:54.
	 */
	public String toStringDuration() {
		synchronized (mBuffer) {
			mBuffer.setLength(0);

			long timeLeft = getDuration();
			long minutes = getMinutes(timeLeft);
			if (minutes < 10) {
				mBuffer.append('0');
			}

			mBuffer.append(minutes);
			mBuffer.append(':');
			long secondsRest = getSecondsRest(timeLeft);
			if (secondsRest < 10) {
				mBuffer.append('0');
			}

			mBuffer.append(secondsRest);
			return mBuffer.toString();
		}
	}

	/**
	 * @return progress in percent as a human readable string. For example: '33.33'.
	 */
	public String toStringPercent() {
		synchronized (mBuffer) {
			// DecimalFormat is not thread-safe, so it is used only under the same lock.
			return mPercent.format(mLastProgress * 100);
		}
	}

	/**
	 * A human readable version of all estimations.
	 */
	@Override
	public String toString() {

		synchronized (mBuffer) {
			mBuffer.setLength(0);

			// Returns an empty string until a non-negative progress has been published.
			if (mPointsMeasured > 0 && mLastProgress >= 0) {

				mBuffer.append(mPercent.format(mLastProgress * 100));
				mBuffer.append("% ");

				// Produces "percent% elapsed/left" once reasonable, otherwise only "percent%
				// elapsed".
				if (isReasonable()) {
					putTotal();

					mBuffer.append('/');

					long timeLeft = getTimeLeft();
					long minutes = getMinutes(timeLeft);
					if (minutes < 10) {
						mBuffer.append('0');
					}

					mBuffer.append(minutes);
					mBuffer.append(':');
					long secondsRest = getSecondsRest(timeLeft);
					if (secondsRest < 10) {
						mBuffer.append('0');
					}

					mBuffer.append(secondsRest);
				} else {
					putTotal();
				}

			}

			return mBuffer.toString();
		}
	}

	private void putTotal() {
		long duration = getDuration();
		long minutes = getMinutes(duration);
		if (minutes < 10) {
			mBuffer.append('0');
		}

		mBuffer.append(minutes);
		mBuffer.append(':');
		long secondsRest = getSecondsRest(duration);
		if (secondsRest < 10) {
			mBuffer.append('0');
		}

		mBuffer.append(secondsRest);
	}

	private long getMinutes(final long aMilliSeconds) {
		// Example: 125000 ms gives 2 minutes; getSecondsRest gives 5.
		return (long) (aMilliSeconds / 1000f / 60);
	}

	private long getSecondsRest(final long aMilliSeconds) {
		return (long) (aMilliSeconds / 1000f % 60);
	}

}
