package de.brilaro.core.concurrent;

public interface PollCallback<V> {
	/**
	 * Callback with the results (V) of a PollFunction.
	 */
	public void onResult(V result) throws Exception;
}
