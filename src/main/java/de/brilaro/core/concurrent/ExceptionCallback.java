package de.brilaro.core.concurrent;

import org.slf4j.LoggerFactory;

/**
 * Logs the failure of the future it is added to; success is ignored.
 */
public class ExceptionCallback implements FutureCallback<Object> {
	@Override
	public void onSuccess(Object result) {
	}

	@Override
	public void onFailure(Throwable t) {
		LoggerFactory.getLogger(ExceptionCallback.class).error("future failed", t);
	}
}
