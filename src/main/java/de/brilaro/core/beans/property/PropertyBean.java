/*
 * Exposes the list of properties that an object makes available.
 */
package de.brilaro.core.beans.property;

import java.util.List;

@Deprecated
public interface PropertyBean {
	List<Property<?>> getProperties();
}
