package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;

import java.util.List;

/**
 * Cart-wide rules of the checkout.
 */
public final class CEWECartManager
{
    private CEWECartManager()
    {
    }

    /**
     * @return delivery by mail if the shop offers it (or lists no delivery type), else the first
     * delivery type the shop offers
     */
    public static DeliveryType getDefaultDeliveryType(CWResources resources) throws EntityNotFoundException
    {
        List<DeliveryType> types = resources.getArticleProvider().getDeliveryTypes();
        if (types == null || types.isEmpty() || types.contains(DeliveryType.MAIL_ORDER))
        {
            return DeliveryType.MAIL_ORDER;
        }
        return types.get(0);
    }
}
