package de.brilaro.core.app;

/**
 * The state a module reports after a lifecycle call.
 */
public enum ModuleLifecycle {
	CREATED, DESTROYED
}
