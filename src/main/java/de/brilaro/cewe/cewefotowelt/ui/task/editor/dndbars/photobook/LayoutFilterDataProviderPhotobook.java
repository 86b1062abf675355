package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout filter of a photo book: first the layouts of its design style for the current page
 * (pre-selected), then the default choices; only the default choices for a book without a style.
 */
public class LayoutFilterDataProviderPhotobook extends LayoutFilterLayoutFilterDataProviderBase {
    private final BarControllerPhotobook mBarController;

    public LayoutFilterDataProviderPhotobook(BarControllerPhotobook barController) {
        super(barController);
        mBarController = barController;
    }

    @Override
    public List<FilterOption> getOptions() throws InterruptedException {
        List<FilterOption> options = new ArrayList<>();
        mBarController.isConstructed();
        String designStyleId = mBarController.getBookEditor().getDocument().getDesignStyle();
        if (designStyleId != null) {
            FilterOption style = mBarController.getFilterOptionForCurrentPage(designStyleId);
            if (style != null) {
                options.add(style);
            }
        }
        options.addAll(super.getOptions());
        return options;
    }
}
