package de.brilaro.cewe.applib.core.ui.task.startscreen.debug;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUISContent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;

import java.util.List;

/**
 * Base of the developers' screen: one content view filling the screen.
 */
public abstract class AbsUISDevelopment extends AbsUISContent<UIController<?>, WDYActivity> {
    protected AbsUISDevelopment(UIController<?> controller) throws SwitchingException {
        super(controller, "development");
    }

    /**
     * The categories that the screen's price list entry opens.
     */
    protected abstract List<PriceListCategories> getCategoriesToPricelist();
}
