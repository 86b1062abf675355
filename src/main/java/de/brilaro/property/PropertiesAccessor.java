package de.brilaro.property;

/**
 * Gives the properties of an object made by {@link Properties}.
 */
public interface PropertiesAccessor {

	interface Visitor {
		/**
		 * @return false to stop the walk
		 */
		boolean visit(Property property);
	}

	/**
	 * Walks the properties in declaration order.
	 */
	void forEach(Visitor visitor);
}
