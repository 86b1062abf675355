package de.brilaro.vfs;

/**
 * Offers optional operations ("abstractions") by their interface.
 */
public interface Abstractable {
	<E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException, FileSystemException;

	<E> boolean hasAbstraction(Class<E> clazz);
}
