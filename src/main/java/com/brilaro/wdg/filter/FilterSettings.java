package com.brilaro.wdg.filter;

import de.brilaro.property.Property;

/**
 * The settings of one filter run. Each filter defines its settings as an interface of properties
 * extending this one; instances come from the filter's templates.
 */
public interface FilterSettings {
    /**
     * @return the id under which ImageFilterFactory knows the filter
     */
    Property<String> filterId();
}
