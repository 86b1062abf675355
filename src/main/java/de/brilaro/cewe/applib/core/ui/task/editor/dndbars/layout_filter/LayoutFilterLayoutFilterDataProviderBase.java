package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.resources.LayoutProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The default layout filter: all layouts of the product (for the page's photo count, then for all
 * counts), or the layouts of the project's own pages.
 */
public class LayoutFilterLayoutFilterDataProviderBase implements LayoutFilterDataProvider {
    private final AbsBarController mBarController;

    public LayoutFilterLayoutFilterDataProviderBase(AbsBarController barController) {
        mBarController = barController;
    }

    @Override
    public List<FilterOption> getOptions() throws InterruptedException {
        String layouts = mBarController.getContext().getString(R.string.pb_button_layouts);
        // the bar's filter button shows the first at the page's photo count, the second at all counts
        return Arrays.asList(new FilterOption(layouts), new FilterOption(layouts),
                new FilterOption(UserDefinedLayouts.USER_DEFINED_LAYOUTS_COLLECTION_ID,
                        UserDefinedLayouts.USER_DEFINED_LAYOUTS_COLLECTION_ID));
    }

    @Override
    public FilterOption getPreSelectedOption(List<FilterOption> options) {
        return options.isEmpty() ? null : options.get(0);
    }

    @Override
    public List<LayoutProvider.Filter> createBaseFilter() {
        return new ArrayList<>();
    }

    @Override
    public LayoutProvider getLayoutProvider() {
        return mBarController.getEditor().getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider();
    }
}
