package de.brilaro.core.lang;

/**
 * Maps the progress 0..1 of a part of a job onto an interval of the whole job's progress.
 */
public final class ComposedProgress {

	private ComposedProgress() {
	}

	/**
	 * A callback whose progress p (0..1) reaches the parent as from + p * (to - from). A progress
	 * of -1 (unknown) is passed on unchanged.
	 */
	public static ProgressCallback<Float> interval(final ProgressCallback<Float> parent, final float from, final float to) {
		return new ProgressCallback<Float>() {
			@Override
			public void notifyProgress(Float progress) {
				if (parent == null) {
					return;
				}
				if (progress != null && progress == -1f) {
					parent.notifyProgress(progress);
				} else {
					parent.notifyProgress(from + (progress == null ? 0f : progress) * (to - from));
				}
			}

			@Override
			public void interrupt() {
				if (parent != null) {
					parent.interrupt();
				}
			}

			@Override
			public boolean isInterrupted() {
				return parent != null ? parent.isInterrupted() : Thread.currentThread().isInterrupted();
			}
		};
	}
}
