package de.brilaro.property;

/**
 * A named value of an object that can be read and observed.
 */
public interface PropertyRead<T> {
	T get();

	String getName();

	/**
	 * The object that holds this property.
	 */
	Object getParent();

	/**
	 * true if the value is not null.
	 */
	boolean isPresent();

	/**
	 * true if the value is null.
	 */
	boolean isEmpty();

	void addObserver(PropertyObserver<? super T> observer);

	void removeObserver(PropertyObserver<? super T> observer);

	void addAccessListener(PropertyAccessListener<? super T> listener);

	void removeAccessListener(PropertyAccessListener<? super T> listener);
}
