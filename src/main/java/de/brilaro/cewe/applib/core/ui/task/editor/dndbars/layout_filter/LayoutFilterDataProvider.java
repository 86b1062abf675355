package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import de.brilaro.cewe.resources.LayoutProvider;

import java.util.List;

/**
 * What the layout filter offers for a product: the style options and the base filter every
 * layout query starts with.
 */
public interface LayoutFilterDataProvider {

    List<FilterOption> getOptions() throws InterruptedException;

    /**
     * The option chosen when the user has chosen none; null for the first.
     */
    FilterOption getPreSelectedOption(List<FilterOption> options);

    List<LayoutProvider.Filter> createBaseFilter();

    LayoutProvider getLayoutProvider();
}
