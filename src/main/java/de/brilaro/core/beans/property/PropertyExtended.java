package de.brilaro.core.beans.property;

/**
 * See {@link ObservableValueExtended} for a specification of the implementation details and guarantees.
 */
@Deprecated
public interface PropertyExtended<T, M> extends ObservableValueExtended<T, M>, Property<T> {

}
