/*
 * Turns a cart into a priced cart by sending it to the calculation service and mapping the
 * response into cart cost objects. createCartWithCalculation builds a request from the raw cart,
 * calls the service, then walks each returned order group and its positions, matching each
 * position back to the declared request position to find its owning Order. Per-group shipping, fee
 * and tax costs, per-position and per-part costs, coupons and credit-paid articles are collected
 * into maps and lists that feed one CartOrderpartsCalculations. When the service rejects a coupon,
 * getCouponRecommendationFromException turns the error into a recommendation, the coupon is
 * dropped from the cart properties and the calculation runs again.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import android.support.annotation.Nullable;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.XTCIBuilderConverter;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.CouponSum;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponseOrder;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.ArticlePaidFromCredit;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Cost;
import de.brilaro.shoppingcart.CostAggregated;
import de.brilaro.shoppingcart.CostNetGross;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Coupon;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.shoppingcart.ShippingGroupCosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UtilCalculation
{
    /**
     * Returns null when the exception is not a coupon exception or carries a code not listed
     * below; otherwise each recognised service error code maps to one removal recommendation
     * holding the coupon code taken from the exception.
     */
    @Nullable
    static CouponRecommendation getCouponRecommendationFromException(Throwable exception)
    {
        if(XTCIException.isCouponException(exception))
        {
            // The cast is made only after isCouponException has accepted the exception.
            String couponCode = ((XTCIException) exception).getCouponCode();
            if(XTCIException.isException(exception, 66))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD, couponCode);
            }
            else if(XTCIException.isException(exception, 67))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT, couponCode);
            }
            else if(XTCIException.isException(exception, 70))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE, couponCode);
            }
            else if(XTCIException.isException(exception, 71))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY, couponCode);
            }
            else if(XTCIException.isException(exception, 72))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED, couponCode);
            }
            else if(XTCIException.isException(exception, 73, -73))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE, couponCode);
            }
            else if(XTCIException.isException(exception, 74, -74))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES, couponCode);
            }
            else if(XTCIException.isException(exception, 75))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS, couponCode);
            }
            else if(XTCIException.isException(exception, 77))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE, couponCode);
            }
            else if(XTCIException.isException(exception, 78))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS, couponCode);
            }
            else if(XTCIException.isException(exception, 79))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED, couponCode);
            }
            else if(XTCIException.isException(exception, 65))
            {
                // Only the combination case also passes the exception message into the
                // recommendation.
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_COUPONS_CANNOT_BE_COMBINED, couponCode, exception.getMessage());
            }
            else if(XTCIException.isException(exception, 64))
            {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_ENTERED, couponCode);
            }
        }
        return null;
    }

    /**
     * Returns the priced cart or throws ConversionException; on a recognised coupon error it
     * records the recommendation (if the set is non-null) and recurses, so each rejected coupon
     * costs one more service call.
     */
    public static CartOrderpartsCalculations createCartWithCalculation(CWResources res, CWWorkspace ws, final Cart rawCart, final XTCIService xtci, boolean reRun, Set<Recommendation> recommendations) throws AbstractCartManager.ConversionException {

        final XTCIBuilderConverter xtciBuilderConverter = new XTCIBuilderConverter(ws, res);
        // Wraps the cart properties; read and changed only in the catch block, where rejected
        // coupons are removed before the retry.
        CEWECartProperties properties = new CEWECartProperties(rawCart.getProperties());

        try {


            OrderFamilyCalculationRequest orderFamilyCalculationRequest = xtciBuilderConverter.createOrdercalculations(rawCart);
            OrderFamilyCalculationResponse orderFamilyCalculationResponse = xtci.calculateOrder(orderFamilyCalculationRequest);

            // Keyed by the Order content id, valued by the order group id as a string.
            Map<String, String> contentIdsWithShippingGroupId = new HashMap<>();
            // Derived from the request and response together, so it is computed once, before the
            // orders are walked.
            Map<String, String> shippingTimes = UtilShipment.getFormattedShippingTimes(orderFamilyCalculationRequest, orderFamilyCalculationResponse);
            Map<String, ShippingGroupCosts> shippingGroupCosts = new HashMap<>();
            // Coupons are keyed by the integer group id, while shippingGroupCosts uses the same id
            // turned into a string.
            Map<Integer, List<Coupon>> couponMap = new HashMap<>();

            long totalBillSucc = orderFamilyCalculationResponse.getContent().getTotalBillSum().getValue();
            long totalProductsSucc = orderFamilyCalculationResponse.getContent().getTotalProductsSum().getValue();
            // The response may omit the coupon total; it then counts as 0, while the other totals
            // are read without a null check.
            long totalCouponsSucc = orderFamilyCalculationResponse.getContent().getTotalCouponSum()==null ? 0  : orderFamilyCalculationResponse.getContent().getTotalCouponSum().getValue();
            int quantityProductsSucc = orderFamilyCalculationResponse.getContent().getTotalProductsQuantity().getValue();
            CurrencyCode currencyCode = res.getArticleProvider().getCurrency();
            double vatShare = res.getArticleProvider().getVATShare();
            List<ArticlePaidFromCredit> articlePaidFromCredit = new ArrayList<>();
            List<CostAggregated> calculatedCosts = new ArrayList<>();

            Map<Order, List<OrderPartCalculation>> orderPartsWithCosts = new HashMap<>();
            long shippingSum = 0;
            // Running id shared by every position and part of every order; for example a position
            // with two parts gets 0, its parts 1 and 2, and the next position 3.
            int tmpOrderPartsCounter = 0;
            for (OrderFamilyCalculationResponseOrder orderFamilyCalculationRequestOrder : orderFamilyCalculationResponse.getContent().getOrders()) {

                if (orderFamilyCalculationRequestOrder.getCouponSum() != null) {
                    for (CouponSum cSum : orderFamilyCalculationRequestOrder.getCouponSum()) {
                        // Creates the group's coupon list on its first coupon, so groups without
                        // coupons have no entry at all.
                        if (couponMap.get(orderFamilyCalculationRequestOrder.getGroupId().getValue()) == null) {
                            couponMap.put(orderFamilyCalculationRequestOrder.getGroupId().getValue(), new ArrayList<Coupon>());
                        }
                        // Coupon values are always treated as gross amounts, whatever
                        // pricesIncludesVAT says.
                        couponMap.get(orderFamilyCalculationRequestOrder.getGroupId().getValue()).add(new Coupon(cSum.getCode(), CostNetGross.costOfGross(Money.moneyOf(currencyCode, cSum.getValue()), vatShare)));
                    }
                }

                for (int i = 0; i < orderFamilyCalculationRequestOrder.getOrderpositions().size(); i++) {
                    OrderPosition orderPosResponse = orderFamilyCalculationRequestOrder.getOrderpositions().get(i);

                    // A total price that differs from quantity times nothing but the unit price
                    // marks units paid from credit.
                    if (orderPosResponse.getPrice().longValue() != orderPosResponse.getTotalPrice().longValue()) {
                        // Units paid from credit are the ordered quantity minus the units actually
                        // billed; for quantity 5, price 200 and total price 600, 600 / 200 = 3
                        // billed, so 5 - 3 = 2 come from credit.
                        int amountOfCreditUsed = (int) (orderPosResponse.getQuantity().intValue() - orderPosResponse.getTotalPrice().intValue() / orderPosResponse.getPrice().longValue());

                        ArticlePaidFromCredit articlePaidFromCredit1 = new ArticlePaidFromCredit();
                        articlePaidFromCredit1.setQuantity(amountOfCreditUsed);
                        articlePaidFromCredit1.setNormalPrice(orderPosResponse.getPrice());
                        articlePaidFromCredit1.setArticleId(orderPosResponse.getArtId());
                        articlePaidFromCredit.add(articlePaidFromCredit1);
                    }

                    OrderPosition orderPosDeclaration = null;
                    // Finds the request position with the same pos value as the response position;
                    // if several match, the last one wins because the loop does not stop early.
                    for (OrderPosition orderPositionDeclaration : orderFamilyCalculationRequest.getOrderPositions()) {
                        if (orderPositionDeclaration.getPos().equals(orderPosResponse.getPos())) {
                            orderPosDeclaration = orderPositionDeclaration;
                        }
                    }

                    // Thrown inside the try, so it reaches the catch block and ends up wrapped in
                    // ConversionException since it is not a coupon error.
                    if (orderPosDeclaration == null) {
                        throw new RuntimeException("orderPosDeclaration is null. This should not happen.");
                    }


                    // These group values are the same for every position of the group, but they
                    // are only stored when the position starts a new Order entry below.
                    long currentShippingGroupCosts = (orderFamilyCalculationRequestOrder.getTransfer().getPrice());
                    long currentShippingGroupTotalCosts = (orderFamilyCalculationRequestOrder.getBillSum().getValue());


                    long shipmentFee = 0;
                    long paymentFee = 0;
                    long salesTax = 0;
                    long provincialSalesTax = 0;

                    // The shipment method fee is added both to the group's shipping cost and to
                    // its own separate fee line.
                    if (orderFamilyCalculationRequestOrder.getShipmentMethodFee() != null) {
                        currentShippingGroupCosts += orderFamilyCalculationRequestOrder.getShipmentMethodFee().getPrice();
                        shipmentFee += orderFamilyCalculationRequestOrder.getShipmentMethodFee().getPrice();
                    }

                    if(orderFamilyCalculationRequestOrder.getPaymethodFee()!=null)
                    {
                        paymentFee += orderFamilyCalculationRequestOrder.getPaymethodFee().getPrice();
                    }
                    if (orderFamilyCalculationRequestOrder.getSalesTax() != null) {
                        salesTax += orderFamilyCalculationRequestOrder.getSalesTax().getValue();
                    }
                    if (orderFamilyCalculationRequestOrder.getProvincialSalesTax() != null) {
                        provincialSalesTax += orderFamilyCalculationRequestOrder.getProvincialSalesTax().getValue();
                    }

                    // Positions belonging to the same Order share one list, so the group cost
                    // lines are built only for the first position of each Order.
                    List<OrderPartCalculation> orderParts = orderPartsWithCosts.get(orderPosDeclaration.getWdyOrderPayload());
                    if (orderParts == null) {
                        orderParts = new ArrayList<>();
                        orderPartsWithCosts.put((Order) orderPosDeclaration.getWdyOrderPayload(), orderParts);
                        contentIdsWithShippingGroupId.put(((Order) orderPosDeclaration.getWdyOrderPayload()).getContentId(), orderFamilyCalculationRequestOrder.getGroupId().getValue() + "");

                        List<CostAggregated> rawCosts = new ArrayList<>();

                        rawCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, shipmentFee), vatShare), CostType.SHIPMENT_FEE));
                        rawCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, paymentFee), vatShare), CostType.PAYMENT_FEE));
                        rawCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, currentShippingGroupCosts), vatShare), CostType.SHIPPING));
                        // The two tax lines pass 0 as the VAT share instead of vatShare.
                        rawCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, salesTax), 0), CostType.SALES_TAX));
                        rawCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, provincialSalesTax), 0), CostType.PROVINCIAL_SALES_TAX));
                        rawCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, currentShippingGroupTotalCosts), vatShare), CostType.TOTAL));


                        // Adds a group's shipping to the cart-wide shipping sum only the first
                        // time the group is seen; two Orders in one group with shipping 500 add
                        // 500 once, not 1000.
                        if (shippingGroupCosts.get(orderFamilyCalculationRequestOrder.getGroupId().getValue() + "") == null) {
                            shippingSum += currentShippingGroupCosts;
                        }

                        // A later Order of the same group replaces the stored costs with a freshly
                        // built set of identical values.
                        shippingGroupCosts.put(orderFamilyCalculationRequestOrder.getGroupId().getValue() + "", new ShippingGroupCosts(rawCosts, res.getArticleProvider().getCurrency()));
                    }

                    de.brilaro.shoppingcart.OrderPart orderPart = new de.brilaro.shoppingcart.OrderPart(tmpOrderPartsCounter++, orderPosDeclaration.getArtId().toString(), orderPosDeclaration.getQuantity());
                    Money positionPrice = Money.moneyOf(res.getArticleProvider().getCurrency(), orderPosResponse.getPrice().intValue());
                    Cost positionCost;
                    // Position prices are read as gross or net according to the article provider
                    // flag, with the same VAT share in both cases.
                    if (res.getArticleProvider().pricesIncludesVAT()) {
                        positionCost = CostNetGross.costOfGross(positionPrice, res.getArticleProvider().getVATShare());
                    } else {
                        positionCost = CostNetGross.costOfNet(positionPrice, res.getArticleProvider().getVATShare());
                    }
                    // Parts count as present only when the declaration has a parts list and the
                    // response position lists at least one part.
                    boolean hasParts = orderPosDeclaration.getParts() != null && orderPosDeclaration.getParts().getParts() != null && orderPosResponse.getParts().getParts().size() > 0;
                    orderParts.add(new OrderPartCalculation(orderPart, positionCost, hasParts));

                    // Part costs come from the response parts, each part taking the next running
                    // id.
                    if (orderPosDeclaration.getParts() != null && orderPosDeclaration.getParts().getParts() != null) {
                        for (OrderPositionPart orderPositionPart : orderPosResponse.getParts().getParts()) {
                            Money partPrice = Money.moneyOf(res.getArticleProvider().getCurrency(), orderPositionPart.getPrice().intValue());
                            Cost partCost = res.getArticleProvider().pricesIncludesVAT()
                                    ? CostNetGross.costOfGross(partPrice, res.getArticleProvider().getVATShare())
                                    : CostNetGross.costOfNet(partPrice, res.getArticleProvider().getVATShare());
                            orderParts.add(new OrderPartCalculation(new de.brilaro.shoppingcart.OrderPart(tmpOrderPartsCounter++, orderPositionPart.getArtId().toString(), orderPositionPart.getQuantity()), partCost));
                        }
                    }
                }
            }

            List<OrderWithPartsCalculation> ordersWithCosts = new ArrayList<>();

            // The entries come out of a HashMap, so the order of ordersWithCosts does not follow
            // the response order.
            for (Map.Entry<Order, List<OrderPartCalculation>> orderWithParts : orderPartsWithCosts.entrySet()) {
                // Every order receives the same credit list, which covers the whole cart, not just
                // that order.
                ordersWithCosts.add(new OrderWithPartsCalculation(orderWithParts.getKey(), orderWithParts.getValue(), articlePaidFromCredit));
            }

            calculatedCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, totalBillSucc), vatShare), CostType.TOTAL));
            calculatedCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, shippingSum), vatShare), CostType.SHIPPING));
            // The coupon total is negated so it appears as a refund line, for example 300 becomes
            // -300.
            calculatedCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, totalCouponsSucc*-1), vatShare), CostType.REFUND_COUPON));
            calculatedCosts.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currencyCode, totalProductsSucc), vatShare), CostType.PRODUCT_SUM));

            CartOrderpartsCalculations cart = new CartOrderpartsCalculations(ordersWithCosts, rawCart.getProperties(), calculatedCosts, rawCart, shippingTimes, contentIdsWithShippingGroupId, shippingGroupCosts, couponMap, quantityProductsSucc);

            cart.setRiskyCart(orderFamilyCalculationResponse.getContent().isRiskyCart());
            return cart;

        } catch (Exception e) {
            // Any exception from the try, not just service errors, is checked; only recognised
            // coupon errors lead to a retry.
            CouponRecommendation recommendation = getCouponRecommendationFromException(e);
            if (recommendation != null) {
                // drop the rejected coupon and calculate again
                if(recommendation.getCouponCode() == null) {
                    // A rejection without a coupon code clears all coupon data, since the rejected
                    // coupon cannot be singled out.
                    properties.setCouponData(null);
                }
                else if(properties.getCouponData()!=null){
                    // Removes the first coupon whose campaign code matches; the break right after
                    // the removal stops the loop before next() is called on the changed list,
                    // which would otherwise throw ConcurrentModificationException.
                    Iterator iterator = properties.getCouponData().iterator();
                    while(iterator.hasNext()) {
                        CouponData couponItem = (CouponData) iterator.next();
                        if(couponItem.getCampaign().getCode().equals(recommendation.getCouponCode())) {
                            ArrayList<CouponData> couponData = properties.getCouponData();
                            couponData.remove(couponItem);
                            properties.setCouponData(couponData);
                            break;
                        }
                    }
                }
                if (recommendations != null) {
                    recommendations.add(recommendation);
                }
                    // Called again with the same arguments, so each retry builds a new request;
                    // the recommendations set gathers one entry per rejected coupon across all
                    // rounds.
                    return createCartWithCalculation(res, ws, rawCart, xtci, reRun, recommendations);
            }
            else {
                // Errors that map to no recommendation end the calculation wrapped in
                // ConversionException.
                throw new AbstractCartManager.ConversionException(e);
            }
        }
    }
}
