package de.brilaro.core.concurrent;

/**
 * A periodical call service (e.g. as in one minute task).
 */
public interface PollingService {

	/**
	 * resumes polling after a call to {@link PollingService#pause()}.
	 */
	public void resume();

	/**
	 * stops the service from continue polling until
	 * {@link PollingService#resume()} gets called.
	 */
	public void pause();

	/**
	 * shuts down this service.
	 */
	public void shutdown();

	/**
	 * Registers a new Poll task with given interval in milliseconds to be executed
	 * periodically.
	 *
	 * To receive result, a callback (of type PollCallback()) must be provided,
	 * which belongs to the parameterized type V.
	 *
	 * @param msec execution interval in milliseconds
	 * @param pollCb callable to be executed periodically
	 * @param cb PollCallback<V> to receive result
	 * @return the id of the registered task
	 */
	public <V> long registerAndRepeat(long msec, PollFunction<V> pollCb,
			PollCallback<V> cb);

	/**
	 * Unregisters a poll task by task id.
	 *
	 * @param taskId
	 * @return true if the task has been removed
	 */
	public boolean unregister(long taskId);

	/**
	 * Removes all registered tasks.
	 */
	public void unregisterAll();

}
