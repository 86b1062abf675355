/*
 * Captures the creating thread's stack in a Throwable when the callback is constructed. A later
 * log of the future's outcome can then show where the callback was made, not only where the future
 * finished.
 */
package de.brilaro.core.concurrent;

import org.slf4j.LoggerFactory;

/**
 * Remembers where it was created, and logs the outcome of the future together with that place.
 */
public class CalledHereCallback implements FutureCallback<Object> {
	private final Throwable mCalledHere;
	private final boolean mLogSuccess;
	private final boolean mLogFailure;

	public CalledHereCallback(String message, boolean logSuccess, boolean logFailure) {
		mCalledHere = new Throwable("called here " + message);
		mLogSuccess = logSuccess;
		mLogFailure = logFailure;
	}

	@Override
	public void onSuccess(Object result) {
		if (mLogSuccess) {
			LoggerFactory.getLogger(CalledHereCallback.class).info("future succeeded: " + result, mCalledHere);
		}
	}

	@Override
	public void onFailure(Throwable t) {
		if (mLogFailure) {
			// Logs the failure with its own trace, then the creation trace wrapped in a Throwable
			// whose message names the failure, which ties the two entries together.
			Throwable e = new Throwable("future failed: " + t, mCalledHere);
			LoggerFactory.getLogger(CalledHereCallback.class).error("future failed", t);
			LoggerFactory.getLogger(CalledHereCallback.class).error("created at", e);
		}
	}
}
