/*
 * Draws the cart's subtotal block inside a padded, shaded container. A bold caption and a
 * disclaimer text sit on the left and the formatted price on the right. The disclaimer ends in a
 * clickable link whose tap is forwarded to Callbacks.onClickShippingCosts. The price is either set
 * directly with setPrice or derived by setModel. setModel uses the two static helpers to take the
 * fee difference for the delivery type and the cheapest allowed shipping cost out of the cart
 * total. Both helpers look up per-group shipment fees from the article provider and multiply them
 * by the cart's number of shipping groups.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.utils.UtilSpanned;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CostType;

import java.util.Set;

public class ViewTotal extends LinearLayout {

    private TextView mTvPrice;
    /**
     * Optional; read only when the link is tapped, so it may be supplied by the first constructor
     * or set later with setCallbacks.
     */
    private Callbacks mCallbacks;

    public interface Callbacks {
        void onClickShippingCosts(ViewTotal view);
    }

    public ViewTotal(UIController controller, Callbacks callbacks, float textSizeBig, float textSizeSmall) {
        this(controller, textSizeBig, textSizeSmall);
        // The link lambda reads this field only when tapped, so assigning it after the delegated
        // constructor still takes effect.
        mCallbacks = callbacks;
    }

    public ViewTotal(UIController controller, float textSizeBig, float textSizeSmall) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        int smallMargin = UIProperties.dipToPix(12);
        int bigMargin = UIProperties.dipToPix(24);

        final RelativeLayout container = new RelativeLayout(controller.getContext());
        container.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
        this.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(smallMargin, bigMargin, smallMargin, bigMargin);

        mTvPrice = new AppCompatTextView(getContext());
        mTvPrice.setGravity(Gravity.RIGHT);
        mTvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mTvPrice.setId(555);

        RelativeLayout.LayoutParams paramsPrice = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsPrice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(mTvPrice, paramsPrice);

        final LinearLayout linearLayoutText = new LinearLayout(getContext());
        linearLayoutText.setOrientation(VERTICAL);

        final TextView rightFooterCaptionTextView = new AppCompatTextView(getContext());
        rightFooterCaptionTextView.setTypeface(null, Typeface.BOLD);
        rightFooterCaptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        rightFooterCaptionTextView.setGravity(Gravity.LEFT);
        rightFooterCaptionTextView.setText(getContext().getResources().getString(R.string.cart_compact_subtotal));
        LinearLayout.LayoutParams layoutParamsEmpty = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParamsEmpty.setMargins(0, 0, 0, UIProperties.dipToPix(20));
        linearLayoutText.addView(rightFooterCaptionTextView, layoutParamsEmpty);

        final TextView rightFooterTextView = new AppCompatTextView(getContext());
        rightFooterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // LinkMovementMethod lets the clickable span in this text receive taps; the link colour is
        // set to the normal text colour so the link does not stand out.
        rightFooterTextView.setMovementMethod(LinkMovementMethod.getInstance());
        rightFooterTextView.setLinkTextColor(rightFooterTextView.getCurrentTextColor());
        rightFooterTextView.setGravity(Gravity.LEFT);
        linearLayoutText.addView(rightFooterTextView);

        RelativeLayout.LayoutParams layoutParamsText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsText.addRule(RelativeLayout.CENTER_VERTICAL);

        container.addView(linearLayoutText, layoutParamsText);


        // The disclaimer and the checkout note are joined with a "<br/>" break and turned into
        // link text; the tap action checks for null because no callbacks may have been supplied.
        final String priceForProjects = PriceDisclaimer.getPriceDisclaimer(controller, PriceDisclaimer.DisclaimerType.CART, false) + "<br/>";
        rightFooterTextView.setText(UtilSpanned.asClickableLinkText(priceForProjects +
                        getContext().getResources().getString(R.string.ec_total_price_at_checkout),
                () -> {
                    if (mCallbacks != null) {
                        mCallbacks.onClickShippingCosts(ViewTotal.this);
                    }
                },
                null));
    }

    /**
     * Replaces the link's tap target; passing null makes taps do nothing.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void setModel(CWResources cwResources, ModelCart model) {
        // Example: total 50.00, delivery-type difference 1.00 and lowest shipping 4.00 give 50.00
        // - 1.00 - 4.00 = 45.00 on screen; a null difference is simply not subtracted.
        Money realTotalMoney = model.getTotal();
        Money deliveryTypeCosts = getDeliveryTypeCostsToSubtract(cwResources, model);
        if (realTotalMoney != null && deliveryTypeCosts != null) {
            realTotalMoney = realTotalMoney.subtract(deliveryTypeCosts);
        }

        Money lowestShippingCosts = getLowestShippingCostOfCart(cwResources, model);
        Money realTotalMoneyCheckout = realTotalMoney.subtract(lowestShippingCosts);
        mTvPrice.setText("" + Formatter.formatMoney(getContext(), realTotalMoneyCheckout));
    }

    public void setPrice(Money price){
        // Shows the given amount as is, formatted by Formatter, with no shipping adjustment.
        mTvPrice.setText(String.format("%s", Formatter.formatMoney(getContext(), price)));
    }

    /**
     * Berechnet die Differenz zwischen den Shippingkosten der Lieferart der Cart und der günstigsten erlaubten
     * Versandart. Da das Preismodell auf den Shipping groups basiert, wird die Anzahl der getrennt zu berechnenden
     * Gruppen dabei berücksichtigt.
     */
    public static Money getDeliveryTypeCostsToSubtract(CWResources cwResources, ModelCart modelCart) {
        // Returns null when there are no allowed methods, and also when either the delivery type's
        // fee or every allowed method's fee cannot be looked up.
        Set<ShipmentMethod> allowedShippingMethods = modelCart.getAllowedShippingMethods();
        if (allowedShippingMethods == null || allowedShippingMethods.isEmpty()) {
            return null;
        }

        Money totalCostsForAllowedShippingMethodsSubtract = null;
        try {
            // A failed lookup, including a NullPointerException anywhere in the call chain, leaves
            // this value null instead of ending the method.
            totalCostsForAllowedShippingMethodsSubtract = cwResources.getArticleProvider().getShipmentFees(
                    modelCart.getDeliveryType(), cwResources.getArticleProvider().getInputSource().getId());
        } catch (EntityNotFoundException | NullPointerException e) {
            // no luck
            e.printStackTrace();
        }

        // Example: delivery-type fee 2.00 and two groups give 4.00; allowed methods at 3.00 and
        // 1.50 per group give 6.00 and 3.00, the cheapest is 3.00, so 4.00 - 3.00 = 1.00 is
        // returned.
        int numberOfShippingGroups = modelCart.getNumberOfShippingGroups();
        if (totalCostsForAllowedShippingMethodsSubtract != null) {
            // mal diese groups
            totalCostsForAllowedShippingMethodsSubtract = totalCostsForAllowedShippingMethodsSubtract.mul(numberOfShippingGroups);
        }

        Money cheapestShippingCosts = null;
        Money shippingCosts;
        for (ShipmentMethod method : allowedShippingMethods) {
            try {
                shippingCosts = cwResources.getArticleProvider().getShipmentFees(
                        de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(method.getId())),
                        modelCart.getDeliveryType(),
                        cwResources.getArticleProvider().getInputSource().getId()).mul(numberOfShippingGroups);

            } catch (EntityNotFoundException | NullPointerException e) {
                // A method whose fee cannot be looked up is skipped, and the search goes on with
                // the next one.
                continue;
            }

            // Amounts are compared by their longValue(); on a tie the method found first is kept.
            if (cheapestShippingCosts == null || cheapestShippingCosts.longValue() > shippingCosts.longValue()) {
                cheapestShippingCosts = shippingCosts;
            }
        }

        if (cheapestShippingCosts != null && totalCostsForAllowedShippingMethodsSubtract != null) {
            return totalCostsForAllowedShippingMethodsSubtract.subtract(cheapestShippingCosts);
        }

        return null;
    }

    /**
     * Berechnet die niedrigsten Shippingkosten der Cart über die erlaubten Versandarten. Da das Preismodell auf den
     * Shipping groups basiert, wird die Anzahl der getrennt zu berechnenden Gruppen dabei berücksichtigt.
     */
    public static Money getLowestShippingCostOfCart(CWResources cwResources, ModelCart modelCart) {
        // With no allowed methods it returns the calculated cart's gross shipping cost instead of
        // null, unlike the helper above.
        Set<ShipmentMethod> allowedShippingMethods = modelCart.getAllowedShippingMethods();
        Money cartCalculatedShippingGrossPrice = modelCart.getCalculatedCart().getCost(CostType.SHIPPING).getGross();
        if (allowedShippingMethods == null || allowedShippingMethods.isEmpty()) {
            // no allowed shipping methods, so the shipping cost of the calculated cart is used
            return cartCalculatedShippingGrossPrice;
        }

        Money totalCostsForAllowedShippingMethodsSubtract = null;
        try {
            totalCostsForAllowedShippingMethodsSubtract = cwResources.getArticleProvider().getShipmentFees(
                    modelCart.getDeliveryType(), cwResources.getArticleProvider().getInputSource().getId());
        } catch (EntityNotFoundException | NullPointerException e) {
            // no luck
            e.printStackTrace();
        }

        int numberOfShippingGroups = modelCart.getNumberOfShippingGroups();
        if (totalCostsForAllowedShippingMethodsSubtract != null) {
            // mal diese groups
            totalCostsForAllowedShippingMethodsSubtract = totalCostsForAllowedShippingMethodsSubtract.mul(numberOfShippingGroups);
        }

        Money cheapestShippingCosts = null;
        Money shippingCosts;
        for (ShipmentMethod method : allowedShippingMethods) {
            try {
                shippingCosts = cwResources.getArticleProvider().getShipmentFees(
                        de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(method.getId())),
                        modelCart.getDeliveryType(),
                        cwResources.getArticleProvider().getInputSource().getId()).mul(numberOfShippingGroups);

            } catch (EntityNotFoundException | NullPointerException e) {
                continue;
            }

            if (cheapestShippingCosts == null || cheapestShippingCosts.longValue() > shippingCosts.longValue()) {
                cheapestShippingCosts = shippingCosts;
            }
        }

        // Example: calculated shipping 5.00, cheapest allowed fee 3.00 and delivery-type fee 4.00,
        // both already multiplied by the groups, give 5.00 + 3.00 - 4.00 = 4.00. If no allowed
        // method could be priced, the calculated shipping is returned unchanged, even when the
        // delivery-type fee was found.
        if (cheapestShippingCosts != null) {
            cartCalculatedShippingGrossPrice = cartCalculatedShippingGrossPrice.add(cheapestShippingCosts);
            if (totalCostsForAllowedShippingMethodsSubtract != null) {
                // and remove the fees of the delivery type again
                cartCalculatedShippingGrossPrice = cartCalculatedShippingGrossPrice.subtract(totalCostsForAllowedShippingMethodsSubtract);
            }
        }

        return cartCalculatedShippingGrossPrice;
    }
}
