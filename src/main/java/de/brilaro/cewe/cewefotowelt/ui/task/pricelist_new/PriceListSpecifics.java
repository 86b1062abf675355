/*
 * Supplies the price list with one view creator per product category, creating each on first
 * request and reusing it afterwards. The six categories handled (photobooks, photos, wall art,
 * cards, postcards and calendars) are exactly those reported as available. Any other category is
 * unavailable and yields null. The cache belongs to the instance, so reuse holds only while the
 * same PriceListSpecifics object is kept.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new;

import de.brilaro.cewe.applib.card.ui.task.editor.pricelist_new.view_creator.ViewCreatorCards;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IPriceListSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.postcard.ui.task.pricelist_new.view_creator.ViewCreatorPostcard;
import de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator.ViewCreatorPhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorWallArt;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.HashMap;
import java.util.Map;

public class PriceListSpecifics implements IPriceListSpecifics {

    /**
     * Holds the creator built for each category. Entries are only added, never replaced or
     * removed.
     */
    private Map<PriceListCategories, IViewCreator> initializedViewCreators;

    public PriceListSpecifics() {
        initializedViewCreators = new HashMap<>();
    }

    @Override
    public boolean isViewCreatorAvailable(PriceListCategories priceListCategory) {
        switch (priceListCategory) {
            case PHOTOBOOK:
                return true;
            case PHOTOS:
                return true;
            case WALLART:
                return true;
            case CARDS:
                return true;
            case POSTCARDS:
                return true;
            case CALENDAR:
                return true;
            default:
                return false;
        }
    }

    @Override
    public IViewCreator getViewCreatorForCategory(PriceListCategories priceListCategory, UIController mController, AbsUIS_PriceList.IStringProviderPriceList mStringProvider, ArticleProvider mArticleProvider, ViewCreatorPricelist viewCreatorPricelist) {
        switch (priceListCategory) {
            case PHOTOBOOK:
                // Once a creator is cached, later calls return it and ignore the controller,
                // string provider, article provider and pricelist passed to them.
                if (initializedViewCreators.get(priceListCategory) == null) {
                    initializedViewCreators.put(priceListCategory, new ViewCreatorPhotobook(mController, mStringProvider, mArticleProvider, viewCreatorPricelist));
                }
                return initializedViewCreators.get(priceListCategory);
            case PHOTOS:
                if (initializedViewCreators.get(priceListCategory) == null) {
                    initializedViewCreators.put(priceListCategory, new ViewCreatorPhotos(mController, mStringProvider, mArticleProvider, viewCreatorPricelist));
                }
                return initializedViewCreators.get(priceListCategory);
            case WALLART:
                if (initializedViewCreators.get(priceListCategory) == null) {
                    initializedViewCreators.put(priceListCategory, new ViewCreatorWallArt(mController, mStringProvider, mArticleProvider, viewCreatorPricelist));
                }
                return initializedViewCreators.get(priceListCategory);
            case CARDS:
                if (initializedViewCreators.get(priceListCategory) == null) {
                    // Card and postcard creators take no arguments, so the passed controller and
                    // providers are not used for them.
                    initializedViewCreators.put(priceListCategory, new ViewCreatorCards());
                }
                return initializedViewCreators.get(priceListCategory);
            case POSTCARDS:
                if (initializedViewCreators.get(priceListCategory) == null) {
                    initializedViewCreators.put(priceListCategory, new ViewCreatorPostcard());
                }
                return initializedViewCreators.get(priceListCategory);
            case CALENDAR:
                if (initializedViewCreators.get(priceListCategory) == null) {
                    initializedViewCreators.put(priceListCategory, new ViewCreatorCalendar(mController, mStringProvider, mArticleProvider, viewCreatorPricelist));
                }
                return initializedViewCreators.get(priceListCategory);
        }
        // Reached for categories without a case, matching the false returned by
        // isViewCreatorAvailable.
        return null;
    }
}
