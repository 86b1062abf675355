package de.brilaro.core.beans.property;

/**
 * An extended ObservableValue must post three events:
 * <ol>
 * <li>{@link AssignedListener} if the assigned value has been <b>replaced</b></li>
 * <li>{@link ChangedListener} if the assigned value has been <b>replaced</b>
 * <li>{@link DataChangedListener} if the assigned value has been updated in place like
 * <pre>
 * <code>property.getValue().setName("foo");</code>
 * </pre>
 * </ol>
 *
 * Note also:
 * <pre>
 * <code>
 *     property1.setValue(property2.getValue());
 * </code>
 * </pre>
 * will trigger all three listeners.
 */
@Deprecated
public interface ObservableValueExtended<T, M> {

	/**
	 * Per the class contract, ChangedListener fires on replacement, as AssignedListener does, but
	 * it also carries the M type parameter.
	 */
	void addListener(ChangedListener<T, M> listener);

	void removeListener(ChangedListener<T, M> listener);

	/**
	 * <b>No event will be fired</b>, if there was an in-place-mutation like:
	 * <pre>
	 *     property.getValue().sameObject().setName("foo");
	 * </pre>
	 * or the value of a property has not been changed
	 * <pre>
	 *     property1.setValue(property2.getValue());
	 * </pre>
	 * If you need to listen on a mutation event, consider implementing a {@link DataChangedListener}.
	 */
	@Deprecated
	void addListener(AssignedListener<? super T> listener);

	/**
	 * This allows also in-place-mutation of items without assign of a new value to a property like:
	 * <pre>
	 *     property.getValue().sameObject().setName("foo");
	 * </pre>
	 * There is no easy way (yet) to unify this two listener models.
	 */
	@Deprecated
	void addListener(DataChangedListener<? super T> listener);

	/**
	 * Each removal overload pairs with the add overload for the same listener type, so remove a
	 * listener through the type it was added with.
	 */
	@Deprecated
	void removeListener(AssignedListener<? super T> listener);

	@Deprecated
	void removeListener(DataChangedListener<? super T> listener);
}
