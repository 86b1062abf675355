package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IPriceListSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

/**
 * The app's price list: the sections that the app's view creators (PriceListSpecifics) know.
 */
public class UIS_PriceList extends AbsUIS_PriceList<UIController, ActivityCeweFotowelt> {

    private IPriceListSpecifics mSpecifics;

    /**
     * @param categories          the sections to offer
     * @param preselectedCategory opens the section that lists it at once (null for none)
     * @param project             the project the price list was opened from (null for none)
     */
    public UIS_PriceList(UIController controller, String origin, List<PriceListCategories> categories,
                         ArticleCategory preselectedCategory, CWProject project) throws SwitchingException {
        super(controller, origin, categories, preselectedCategory, project);
    }

    /**
     * Made on first use: the base class asks for it while it is constructed.
     */
    @Override
    protected IPriceListSpecifics getPriceListSpecifics() {
        if (mSpecifics == null) {
            mSpecifics = new PriceListSpecifics();
        }
        return mSpecifics;
    }
}
