package de.brilaro.core.app;

/**
 * A part of the application's startup, created after the modules it depends on.
 */
public interface IModule {
	String getId();

	ModuleDependency[] getDependencies();
}
