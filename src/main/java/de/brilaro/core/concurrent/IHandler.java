package de.brilaro.core.concurrent;

/**
 * Runs posted runnables on one thread (e.g. the UI thread).
 */
public interface IHandler {
	boolean post(Runnable r);

	/**
	 * @param delay in milliseconds
	 */
	boolean postDelayed(Runnable r, long delay);

	void removeCallbacks(Runnable r);
}
