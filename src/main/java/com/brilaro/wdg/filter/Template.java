package com.brilaro.wdg.filter;

import de.brilaro.property.Properties;

/**
 * Creates settings of one filter: instances of its settings interface whose properties start with
 * the values of their Define annotations, and whose filter id is the filter's.
 */
public class Template {
    private final String mFilterId;
    private final Class<? extends FilterSettings> mType;

    public Template(String filterId, Class<? extends FilterSettings> type) {
        mFilterId = filterId;
        mType = type;
    }

    public Class<? extends FilterSettings> getType() {
        return mType;
    }

    /**
     * @return new settings, which the caller may change
     */
    public FilterSettings modifiableSettings() {
        FilterSettings settings = Properties.create(mType);
        settings.filterId().set(mFilterId);
        return settings;
    }
}
