package std.services;

/**
 * An object that holds a service container (an application, an activity, a controller);
 * Services finds the container of an owner through it.
 */
public interface ServiceContainerOwner {
    ServiceContainer getServiceContainer();
}
