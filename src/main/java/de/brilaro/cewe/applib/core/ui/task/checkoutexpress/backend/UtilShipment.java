package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.xtci.model.OrderCalculationShippingTime;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponseOrder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shipping times of a calculated order family, as the checkout shows them.
 */
public final class UtilShipment {

    private UtilShipment() {
    }

    /**
     * @return by shipping group id, when the standard (not express) shipment of the group arrives:
     * "date" or "from date - to date" in the user's date format; empty if the request asked for
     * no shipping times
     */
    public static Map<String, String> getFormattedShippingTimes(OrderFamilyCalculationRequest request,
                                                                OrderFamilyCalculationResponse response) {
        Map<String, String> times = new HashMap<>();
        if (request.getShippingTimesEnabled() == 0 || response.getContent().getOrders() == null) {
            return times;
        }
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        for (OrderFamilyCalculationResponseOrder order : response.getContent().getOrders()) {
            if (order.getShippingTimes() == null || order.getShippingTimes().getShippingTimes() == null) {
                continue;
            }
            for (OrderCalculationShippingTime time : order.getShippingTimes().getShippingTimes()) {
                if (time.getExpress() != null && time.getExpress() != 0
                        || time.getMinTime() == null || time.getMaxTime() == null) {
                    continue;
                }
                try {
                    String min = format.format(parser.parse(time.getMinTime()));
                    String max = format.format(parser.parse(time.getMaxTime()));
                    times.put(order.getGroupId().getValue() + "", min.equals(max) ? min : min + " - " + max);
                } catch (ParseException e) {
                    // a time in another form is left out
                }
                break;
            }
        }
        return times;
    }
}
