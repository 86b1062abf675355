package de.brilaro.core.lang;

/**
 * Destroys the things it tracks when it is destroyed itself.
 */
public interface DestroyableContext {
	void track(Destroyable d);
}
