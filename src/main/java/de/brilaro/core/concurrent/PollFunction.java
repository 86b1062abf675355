package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;

public interface PollFunction<V> extends Callable<V> {

	/**
	 * method to fulfill the work load of this task.
	 *
	 * @return the result of this poll
	 */
	public V call() throws Exception;

	/**
	 *
	 * @param other
	 * @return true if this poll function is semantically the same as the given
	 *		   one (e.g. for better overwrite/consolidate logic)
	 */
	boolean equals(PollFunction<?> other);

}
