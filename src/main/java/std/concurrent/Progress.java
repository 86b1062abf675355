package std.concurrent;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import std.Collections;
import std.Optional;

/**
 * A simple progress indicator.
 * 
 * @param <ProgressType> The type that describes the progress.
 * 
 */
public interface Progress<ProgressType> {

	/**
	 * Returns true if the task should stop his work (canceled).
	 */
	boolean isInterrupted();

	/**
	 * Called if progress has changed.
	 */
	void publishProgress(ProgressType progress);

	/**
	 * Implementation for {@link Progress} if progress is described by a single floating-point value.
	 * 
	 */
	static abstract class ProgressFloat extends Progress.AbsProgress<Float> {
	}

	/**
	 * Abstract implementation for {@link Progress}.
	 * 
	 * @param <T>
	 *            The type that describes the progress.
	 */
	static abstract class AbsProgress<T> implements Progress<T>, Interruptible {

		/**
		 * Volatile so that interrupt() called on another thread is seen by the worker polling
		 * isInterrupted().
		 */
		private volatile boolean mInterrupted;
		private T mProgress;

		@Override
		public final boolean isInterrupted() {
			return mInterrupted;
		}

		@Override
		public final void publishProgress(final T aProgress) {
			// Stored before the callback, so getValue() called inside onProgressPublished already
			// returns the new value.
			mProgress = aProgress;
			onProgressPublished(aProgress);
		}

		protected abstract void onProgressPublished(T aProgress);

		/**
		 * As last passed progress.
		 */
		public final Optional<T> getValue() {
			return Optional.some(mProgress);
		}

		/**
		 * Clear (set to null) the progress.
		 */
		public final void clear() {
			mProgress = null;
		}

		@Override
		public final void interrupt() {
			mInterrupted = true;
		}

	}

	/**
	 * Provides builder functionality for common progress-related tasks.
	 * 
	 */
	static class ProgressBuilder {

		private static final NoProgress noPROGRESS = new NoProgress();

		private ProgressBuilder() {
		}

		/**
		 * Creates new sub-progresses of an existing progress. The weight of all progresses is defined by the values
		 * defined in weights (values between 0 and 1). The behavior is undefined if the sum of all weights is lower
		 * than 0 or higher than 1.0f;
		 * 
		 * 
		 * @param aParent
		 *            The parent progress.
		 * @param aWeights
		 *            The weights of the single sub progresses.
		 */
		public static List<Progress<Float>> createSubProgress(final Progress<Float> aParent, final float... aWeights) {
			final MyProgress[] allProgresses = new MyProgress[aWeights.length];

			for (int i = 0; i < allProgresses.length; i++) {
				// Every sub-progress shares the same array, so a publish on any one recomputes the
				// weighted sum over all siblings.
				allProgresses[i] = new MyProgress(aParent, allProgresses, aWeights[i]);
			}

			return Collections.unmodifiableList(Arrays.asList(allProgresses));
		}

		/**
		 * Animated the progress over time, starting at aStartValue progress and ending at aEndValue.
		 * 
		 * The method updates the progress about every 50 msecs. Use this method with caution as it will block the
		 * current execution of the thread until the progress has reached the endValue!
		 */
		public static void animate(final Progress<Float> aProgress, final float aStartValue, final float aEndValue,
				final long aAnimationMS) {
			// Example: 1000 ms gives 20 steps; from 0 to 1 each step adds 0.05, and 20 sleeps of
			// 50 ms follow the initial publish.
			final double steps = Math.ceil(aAnimationMS / 50.0);
			final double progressStep = (aEndValue - aStartValue) / steps;
			double value = aStartValue;
			aProgress.publishProgress((float) value);

			for (long i = 0; i < steps; i++) {
				try {
					Thread.sleep((long) 50.0);
				} catch (InterruptedException e) {
					// Restores the interrupt flag for the caller and returns early, so aEndValue
					// is not published.
					Thread.currentThread().interrupt();
					return;
				}
				value = (i + 1 >= steps) ? aEndValue : value + progressStep;
				aProgress.publishProgress((float) value);
			}
		}

		/**
		 * Returns a progress that ignores all published values and is never interrupted.
		 */
		@SuppressWarnings("unchecked")
		public static <T> Progress<T> noProgress() {
			// The unchecked cast holds because NoProgress accepts any Object and never hands a T
			// back.
			return (Progress<T>) noPROGRESS;
		}

		/**
		 * Returns a dummy progress if the given progress is null, and the given progress otherwise.
		 */
		@SuppressWarnings("unchecked")
		public static <T> Progress<T> ensureInstance(final @Nullable Progress<T> aProgress) {
			if (aProgress == null) {
				return (Progress<T>) noPROGRESS;
			}

			return aProgress;
		}

		/**
		 * Implementation for a sub progress.
		 * 
		 */
		private static class MyProgress implements Progress<Float> {

			/**
			 * Volatile so a publish on one sub-progress reads the latest values written by
			 * siblings on other threads.
			 */
			private volatile float value;
			private final MyProgress[] allProgresses;
			private final float weight;
			private final Progress<Float> delegate;

			MyProgress(final Progress<Float> aDelegate, final MyProgress[] aProgresses, final float aWeight) {
				allProgresses = aProgresses;
				weight = aWeight;
				this.delegate = aDelegate;
			}

			@Override
			public void publishProgress(final Float aProgress) {
				value = aProgress;
				invalidateProgress();
			}

			private void invalidateProgress() {
				float progress = 0;
				for (final MyProgress subProgress : allProgresses) {
					// A negative value in any sub-progress makes the whole aggregate -1, whatever
					// the others hold.
					if (subProgress.value < 0) {
						progress = -1.0f;
						break;
					}
					progress += subProgress.value * subProgress.weight;
				}

				// Example: weights 0.6 and 0.6, both at 1.0, sum to 1.2 and are capped at 1.0.
				progress = Math.min(1.0f, progress);

				delegate.publishProgress(progress);
			}

			@Override
			public boolean isInterrupted() {
				// Interrupting the parent interrupts every sub-progress.
				return delegate.isInterrupted();
			}
		}

		private static final class NoProgress implements Progress<Object> {

			@Override
			public boolean isInterrupted() {
				return false;
			}

			@Override
			public void publishProgress(final Object aProgress) {
			}

		}

	}
}
