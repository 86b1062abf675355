package de.brilaro.core.lang;

/**
 * Something that releases its resources on destroy.
 */
public interface Destroyable {
	void destroy() throws Exception;

	boolean isDestroyed();
}
