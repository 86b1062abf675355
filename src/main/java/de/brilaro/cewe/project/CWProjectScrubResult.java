package de.brilaro.cewe.project;

/**
 * The result of one check step over a project.
 *
 * @param <T> the kind of finding
 */
public class CWProjectScrubResult<T> {
	private final T mResult;

	public CWProjectScrubResult(T result) {
		mResult = result;
	}

	public T getResult() {
		return mResult;
	}
}
