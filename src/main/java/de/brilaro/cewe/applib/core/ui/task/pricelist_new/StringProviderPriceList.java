package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.i18n.Money;

import org.slf4j.LoggerFactory;

public class StringProviderPriceList implements AbsUIS_PriceList.IStringProviderPriceList {

    /**
     * Returned for categories that have no mapped product name.
     */
    public static final String PRODUCT_DEFAULT_STRING = "";

    private UIController mController;
    private CWResourcesFactory mCWResources;

    public StringProviderPriceList(UIController controller) {
        mController = controller;
        mCWResources = mController.getCEWE().getModule(CWMResources.class).getFactory();
    }

    @Override
    public String getStringForProductCEWE(PriceListCategories category) {
        int resourceId;
        switch (category) {
            case CALENDAR:
                resourceId = R.string.calendars;
                break;
            case CARDS:
                resourceId = R.string.pl_product_greetingcards;
                break;
            case PHOTOBOOK:
                resourceId = R.string.pl_product_photobook;
                break;
            case PHOTOS:
                resourceId = R.string.fotos;
                break;
            case WALLART:
                resourceId = R.string.st_tile_title_photoscreens;
                break;
            case POSTCARDS:
                resourceId = R.string.postcard;
                break;
            case PURE:
                resourceId = R.string.st_tile_title_pure;
                break;
            default:
                return PRODUCT_DEFAULT_STRING;
        }

        return getStringResource(resourceId);
    }

    @Override
    public String getStringForProductCEWE(ArticleCategory category) {
        // PHOTOS is skipped, so an article category listed only under PHOTOS gets the default
        // string. Otherwise the first other category listing it, in declaration order, gives the
        // name.
        for (PriceListCategories plCategory : PriceListCategories.values()) {
            if (plCategory != PriceListCategories.PHOTOS
                    && Arrays.contains(plCategory.getArticleCategories(), category)) {
                return getStringForProductCEWE(plCategory);
            }
        }
        return PRODUCT_DEFAULT_STRING;
    }

    @Override
    public String getPriceString(int articleId, boolean appendNoteStar) {
        // An addon id of -1 means no addon price is added.
        return getPrice(articleId, -1, appendNoteStar, false);
    }


    /**
     * Formats the cheapest base price over all given categories with first-level asterisks.
     * Returns an empty string when the lookup throws EntityNotFoundException.
     */
    @Override
    public String getPriceString(ArticleCategory... articleCategory) {
        Money price = null;
        try {
            price = mCWResources.getArticleProvider().getCheapestArticleBasePrice(articleCategory);
            return Formatter.formatMoneyOf(mController.getContext(), price, Asterisks.LEVEL_ONE);
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(getClass()).error("Failed to get price", e);
        }
        return "";
    }

    @Override
    public String getStringResource(int resourceId) {
        return mController.getContext().getString(resourceId);
    }

    /**
     * @param articleId
     * @param addonId
     * @param withAsterisks
     * @param withoutBasePrice return the price without the base price?.
     *                         <p>
     *                         Normally the result is the price of one article with the given addon if true. If an addon is not visible
     *                         in the article view in the storebrowser, but has an price, you can set this parameter true to calcutate the
     *                         centPrice for the addon. This needs an base article, so in this case you should take an random photobook.
     *                         </p>
     *                         <p>
     *                         If you want the price of an addon in an show view or with an articleAddonLight set withoutBasePrice to true
     *                         and an suited articleid (for example a photobook).
     *                         </p>
     * @return Price of the Article ID
     */
    private String getPrice(int articleId, int addonId, boolean withAsterisks, boolean withoutBasePrice) {
        // With withoutBasePrice set, the result is the addon price alone. An addonId of -1 skips
        // the addon lookup. Returns null when any lookup throws EntityNotFoundException.
        try {

            // get the price of the article
            Money moneyBasePrice = null;
            if(!withoutBasePrice){
                moneyBasePrice = mCWResources.getArticleProvider().getArticleBasePrice(articleId);
            }

            // if an addon is selected, add the price to the current price
            if (addonId != -1) {
                // The delivery type comes from UtilDelivery for this article, not from a caller
                // argument.
                Money moneyAddonPrice = mCWResources.getArticleProvider().getAddonPrice(articleId, 1, addonId, 1, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(mCWResources.getArticleProvider(),articleId));

                // add to base
                if(!withoutBasePrice && moneyBasePrice != null){
                    moneyBasePrice = moneyBasePrice.add(moneyAddonPrice);
                } else {
                    moneyBasePrice = moneyAddonPrice;
                }
            }

            // Both branches use first-level asterisks. The flag only chooses between formatMoneyOf
            // and formatMoney.
            if (withAsterisks) {
                return Formatter.formatMoneyOf(mController.getContext(), moneyBasePrice, Asterisks.LEVEL_ONE, withoutBasePrice);
            } else {
                return Formatter.formatMoney(mController.getContext(), moneyBasePrice, Asterisks.LEVEL_ONE, withoutBasePrice);
            }

        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(StringProviderPriceList.class).warn("failed to retrieve price for {}", articleId);
            return null;
        }

    }
}
