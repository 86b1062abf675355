package de.brilaro.core.concurrent;

import de.brilaro.core.lang.Objects;

/**
 * A basic implementation of a PollFunction which allow a more intelligent
 * response to {@link PollFunction#equals(PollFunction) } (e.g. for overwrite or
 * consolidated request). The only enforced way to interact with the request id
 * is {@link PollFunctionWithId#equals(de.brilaro.core.concurrent.PollFunction)
 * }.
 *
 * @param <V> the return type
 */
public abstract class PollFunctionWithId<V> implements PollFunction<V> {

	private final Object id;

	public PollFunctionWithId(Object id) {
		this.id = id;
	}

	@Override
	public boolean equals(PollFunction<?> other) {
		if (!(other instanceof PollFunctionWithId)) {
			return false;
		}

		return Objects.equals(id, ((PollFunctionWithId<?>)other).id);
	}

}
