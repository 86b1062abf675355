package de.brilaro.property;

/**
 * A readable, writeable and observable property.
 */
public interface Property<T> extends PropertyWrite<T> {
}
