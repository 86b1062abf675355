package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import de.brilaro.cewe.resources.LayoutProvider;

import java.util.List;

/**
 * One choice of the layout filter's style list: a name and the layout collections it offers.
 */
public class FilterOption {
    private final String mName;
    private final String[] mLayoutCollections;

    public FilterOption(String name, String... layoutCollections) {
        mName = name;
        mLayoutCollections = layoutCollections;
    }

    public String getName() {
        return mName;
    }

    /**
     * The collections to load; none means all.
     */
    public String[] getLayoutCollections() {
        return mLayoutCollections;
    }

    /**
     * Adds the filters of this option beyond the collections; none by default.
     */
    public void addAdditionalFilters(List<LayoutProvider.Filter> filters) {
    }

    /**
     * Whether the option depends on the page and must be rebuilt after a page change.
     */
    public boolean needsRedefineAfterGroupChange() {
        return false;
    }

    public FilterOption redefineAfterGroupChange() {
        return this;
    }

    @Override
    public String toString() {
        return mName;
    }
}
