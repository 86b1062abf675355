package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;

import java.util.List;

/**
 * How an article reaches the customer, as the prices assume it.
 */
public final class UtilDelivery {

    private UtilDelivery() {
    }

    /**
     * @return delivery by mail if the article has it, else the first delivery type of the article
     * (mail if it lists none)
     */
    public static DeliveryType getMailOrderOrFirstAvailableDeliveryType(ArticleProvider provider, int articleId) {
        List<DeliveryType> types;
        try {
            types = provider.getDeliveryTypes(articleId);
        } catch (EntityNotFoundException e) {
            // an article the product data doesn't know lists no delivery types
            return DeliveryType.MAIL_ORDER;
        }
        if (types.isEmpty() || types.contains(DeliveryType.MAIL_ORDER)) {
            return DeliveryType.MAIL_ORDER;
        }
        return types.get(0);
    }
}
