/*
 * Hands out new ImplServiceContainer instances through one static method; the private constructor
 * prevents instantiating the factory itself.
 */
package std.services;

/**
 * Creates an empty container.
 */
public class ContainerFactory {

    private ContainerFactory() {
    }

    public static ServiceContainer create() {
        return new ImplServiceContainer();
    }
}
