/*
 * Builds the express-checkout cart summary as a vertical stack of child views, and rebuilds it
 * from scratch on each setModel call. Projects are sorted by id and grouped by shipping group.
 * Each group gets a heading, one ViewOrderProject row per project, and then a block with
 * photo-pack savings, the shipping cost, the estimated delivery time and any non-zero fee rows,
 * all read from the calculated cart. Every group goes into one shared content layout. After it
 * come a coupon view, whose callbacks edit the cart module's coupon list and call
 * ExpressCheckout.update(), and a totals-and-terms view that the buy-button accessors rely on.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelPhotopack;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.ViewControllerCoupon;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.i18n.Money;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.CostType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Built in code only. The constructor takes its context from the controller and sets bottom
 * padding, but adds no children until setModel runs.
 */
public class ViewExpressCheckoutShoppingCart extends LinearLayout {
    /**
     * Supplies the context for most child views. In the coupon delete callback it also supplies
     * the CWMCart module whose properties hold the coupon list.
     */
    private UIController mController;
    /**
     * Assigned only when setModel runs with a non-null model. Until then getBuyButtonBottom
     * returns 0, and enableBtnBuy would throw a NullPointerException.
     */
    private ViewTotalNTerms mViewTotal;
    private ViewControllerCoupon mViewCoupon;
    /**
     * Receives update() after any coupon change or deletion, so the checkout can refresh.
     */
    private ExpressCheckout mExpressCheckout;

    public ViewExpressCheckoutShoppingCart(UIController controller, ExpressCheckout expressCheckout) {
        super(controller.getContext());
        mController = controller;
        mExpressCheckout = expressCheckout;
        setPadding(0, 0, 0, UIProperties.GetPadding());
    }

    /**
     * Removes all children first, so a second call replaces the whole summary rather than
     * appending to it. A null model leaves the view empty and does not touch mViewTotal or
     * mViewCoupon from an earlier call.
     */
    public void setModel(ModelCart model, ViewTotalNTerms.TermsAndBuyListener listener, ViewTotalNTerms.BUY_BUTTON_ALIGNMENT alignment) {
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        if (model == null) {

            // Nothing to do

        } else {
            // Sort projects by id and collect the distinct shipping groups
            ArrayList<String> shippingGroups = new ArrayList<>();
            List<ModelProject> projectList = model.getProjects();
            LinearLayout contentLayout = null;

            // Sorts the list returned by getProjects in place, by project id. A pair where either
            // project or its id is null compares as equal.
            Collections.sort(projectList, (project1, project2) -> {
                if (project1 == null || project1.getProjectId() == null || project2 == null || project2.getProjectId() == null)
                    return 0;
                return (project1.getProjectId().compareTo(project2.getProjectId()));
            });

            // Collects distinct shipping groups in order of first appearance after sorting. A
            // project with a null group is never listed, because no group in shippingGroups can equal null.
            for (int i = 0; i < projectList.size(); i++) {
                String shippingGroup = projectList.get(i).getShippingGroup();
                if (shippingGroup != null && !shippingGroups.contains(shippingGroup))
                    shippingGroups.add(shippingGroup);
            }

            // Tablets double the horizontal inset: a GetMargin() of 16 gives 32. The same value is
            // reused as the vertical spacing of the rows in each group block.
            int sidePadding = UIProperties.GetMargin();
            if (UIProperties.IsScreenTablet())
                sidePadding = UIProperties.GetMargin() * 2;

            for (int i = 0; i < shippingGroups.size(); i++) {
                String shippingGroup = shippingGroups.get(i);
                // The heading for this group is added once, just before the first project row that
                // matches.
                boolean first = true;

                for (int k = 0; k < projectList.size(); k++) {
                    ModelProject project = projectList.get(k);
                    if (shippingGroup.equals(project.getShippingGroup())) {

                        // contentLayout is created lazily and shared by all groups. Every group in
                        // shippingGroups comes from at least one project, so by the time the group's own rows
                        // are added below, contentLayout is non-null.
                        if (contentLayout == null) {
                            contentLayout = new LinearLayout(getContext());
                            contentLayout.setOrientation(LinearLayout.VERTICAL);
                        }

                        if (first) {
                            RelativeLayout relativeLayout = new RelativeLayout(mController.getContext());
                            TextView textView = new TextView(mController.getContext());

                            // Integer.valueOf throws NumberFormatException for a group string that
                            // is not a whole number, so group keys must be numeric. Group 0 gets
                            // the generic products heading. Any other group is titled by the
                            // project type of its first project in sorted order. For example, a
                            // group whose first project has type cwbook shows the photobook
                            // string.
                            if (Integer.valueOf(shippingGroup) == 0) {
                                textView.setText(R.string.ec_summary_products);
                            } else {
                                DTProjectType projectType = project.getProjectSummary().getAbstraction(DTProjectType.class).assertOk().get();
                                String typeString = mapProjectManagerIdToString(projectType.getValue(), mController.getContext());

                                textView.setText(typeString);
                            }

                            textView.setTextSize(16.0F);
                            RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            textViewLayoutParams.setMargins(sidePadding, 0, 0, 0);

                            relativeLayout.addView(textView, textViewLayoutParams);

                            contentLayout.addView(relativeLayout, createListParams(MARGIN.SMALL));
                            first = false;
                        }

                        // Each project row gets the light background and the side inset on both
                        // sides, with GetMargin() above and below whatever the screen size.
                        View entry = createEntry(project);
                        entry.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
                        int topBottomPadding = UIProperties.GetMargin();
                        entry.setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);
                        contentLayout.addView(entry, createListParams(MARGIN.SMALL));
                    }
                }

                // One container holds the group's trailing rows (photo packs, shipping, delivery
                // time, fees). It is added right after the project rows, so these rows always sit
                // beneath their own group.
                LinearLayout shippingGroupLayout = new LinearLayout(getContext());
                shippingGroupLayout.setOrientation(LinearLayout.VERTICAL);
                shippingGroupLayout.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
                contentLayout.addView(shippingGroupLayout, new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                // A photo pack gets a row only under the group whose key equals the pack's
                // shipping group, and only if at least one unit was used.
                List<ModelPhotopack> packs = model.getPhotopackModels();
                if (packs != null && packs.size() > 0) {
                    for (ModelPhotopack p : packs) {
                        if (p.getUsedUnitsOfPhotopack() > 0 && shippingGroup.equals(p.getShippingGroup())) {
                            // Worked example: 30 units used of 100 held gives "30×", then the pack
                            // name with 70 remaining of 100. With 120 used of 100, Math.max clamps
                            // the remaining count to 0. The saved amount is shown with a leading
                            // minus sign.
                            String amountText = p.getUsedUnitsOfPhotopack() + "×";
                            String postText = getContext().getString(R.string.product_pack_short, p.getArtName(), "" + Math.max(0, p.getAmountBeforeOrdering() - p.getUsedUnitsOfPhotopack()), "" + p.getAmountBeforeOrdering());
                            String savedText = "-" + Formatter.formatMoney(getContext(), p.getSavedMoney());

                            RelativeLayout relativeLayout = new RelativeLayout(mController.getContext());

                            TextView tvPackSize = new TextView(mController.getContext());
                            // The id lets tvPostfix be placed to the right of this view through
                            // its RIGHT_OF rule.
                            tvPackSize.setId(123455);
                            tvPackSize.setText(amountText);
                            tvPackSize.setTextSize(16.0F);
                            RelativeLayout.LayoutParams tvPackSizeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            tvPackSizeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            tvPackSizeLayoutParams.setMargins(sidePadding, sidePadding, 0, 0);

                            relativeLayout.addView(tvPackSize, tvPackSizeLayoutParams);

                            TextView tvPostfix = new TextView(mController.getContext());
                            tvPostfix.setText(postText);
                            tvPostfix.setTextSize(16.0F);

                            RelativeLayout.LayoutParams tvPostfixLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            tvPostfixLayoutParams.addRule(RelativeLayout.RIGHT_OF, tvPackSize.getId());
                            tvPostfixLayoutParams.setMargins(UIProperties.GetPadding(), sidePadding, sidePadding, 0);

                            relativeLayout.addView(tvPostfix, tvPostfixLayoutParams);

                            TextView discount = new TextView(getContext());
                            discount.setId(1234);
                            discount.setSingleLine(true);
                            discount.setSelected(true);
                            discount.setTextSize(16.0F);
                            discount.setText(savedText);
                            RelativeLayout.LayoutParams layParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            layParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layParams2.setMargins(0, sidePadding, sidePadding, 0);
                            relativeLayout.addView(discount, layParams2);

                            LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            relativeLayoutParams.bottomMargin = sidePadding;

                            shippingGroupLayout.addView(relativeLayout, relativeLayoutParams);

                        }
                    }

                }

                // The shipping row needs two things: a cost entry for this group in the calculated
                // cart, and the show_shipping_costs resource flag set to true.
                if (model.getCalculatedCart().getShippingGroupCosts(shippingGroup) != null && contentLayout != null) {
                    String shipping = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SHIPPING).getGross());
                    if (shipping != null && getContext().getResources().getBoolean(R.bool.show_shipping_costs)) {
                        RelativeLayout relativeLayout = new RelativeLayout(mController.getContext());
                        TextView tvLabel = new TextView(mController.getContext());
                        tvLabel.setText(mController.getContext().getString(R.string.libcewe1_priceview_title_delivery));
                        tvLabel.setTextSize(16.0F);
                        RelativeLayout.LayoutParams tvLabelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        tvLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        tvLabelLayoutParams.setMargins(sidePadding, sidePadding, 0, 0);

                        relativeLayout.addView(tvLabel, tvLabelLayoutParams);

                        TextView shipingPrice = new TextView(getContext());
                        shipingPrice.setId(1234);
                        shipingPrice.setTextSize(16.0F);
                        shipingPrice.setSingleLine(true);
                        shipingPrice.setSelected(true);
                        shipingPrice.setText(shipping);
                        RelativeLayout.LayoutParams layParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        layParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layParams2.setMargins(0, sidePadding, sidePadding, 0);
                        relativeLayout.addView(shipingPrice, layParams2);

                        shippingGroupLayout.addView(relativeLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    }
                }

                // The estimated delivery text is looked up by group key in the shipping-times map.
                // A group with no entry gets no row.
                if (model.getCalculatedCart().getShippingTimes() != null && contentLayout != null) {
                    String delivery = model.getCalculatedCart().getShippingTimes().get(shippingGroup);
                    if (delivery != null) {

                        RelativeLayout relativeLayout = new RelativeLayout(mController.getContext());
                        TextView tvDelivery = new TextView(mController.getContext());
                        tvDelivery.setTextColor(getContext().getResources().getColor(R.color.textGray));
                        tvDelivery.setAlpha(0.7f);
                        tvDelivery.setText(getContext().getString(R.string.cart_estimatedshipping, delivery));

                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        lp2.bottomMargin = sidePadding;

                        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        // The top margin is sidePadding only when show_shipping_costs is false;
                        // otherwise it is 0.
                        relativeLayoutParams.setMargins(sidePadding, (!getContext().getResources().getBoolean(R.bool.show_shipping_costs) ? sidePadding : 0), 0, 0);

                        relativeLayout.addView(tvDelivery, relativeLayoutParams);

                        shippingGroupLayout.addView(relativeLayout, lp2);
                    }
                }


                // These fee lines run only when the calculated cart holds costs for the group.
                // Fees whose gross value is 0 get no row. The row order is payment fee, shipment
                // fee, sales tax, provincial sales tax.
                if (model.getCalculatedCart().getShippingGroupCosts(shippingGroup) != null) {
                String paymethodFee = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.PAYMENT_FEE).getGross());
                if (paymethodFee != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.PAYMENT_FEE).getGross().getValue() != 0) {
                    addExtraCostsView(R.string.c_price_paymethod_fee, 16.0F, sidePadding, paymethodFee, shippingGroupLayout);
                }

                String shipmentMethodFee = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SHIPMENT_FEE).getGross());
                if (shipmentMethodFee != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SHIPMENT_FEE).getGross().getValue() != 0) {
                    addExtraCostsView(R.string.c_price_shipment_method_fee, 16.0F, sidePadding, shipmentMethodFee, shippingGroupLayout);
                }

                String salesTax = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SALES_TAX).getGross());
                if (salesTax != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SALES_TAX).getGross().getValue() != 0) {
                    addExtraCostsView(R.string.c_price_sales_tax, 16.0F, sidePadding, salesTax, shippingGroupLayout);
                }
                String provincialSalesTax = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.PROVINCIAL_SALES_TAX).getGross());
                if (provincialSalesTax != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.PROVINCIAL_SALES_TAX).getGross().getValue() != 0) {
                    addExtraCostsView(R.string.c_price_provincial_sales_tax, 16.0F, sidePadding, provincialSalesTax, shippingGroupLayout);
                }
                }

            }

            // contentLayout stays null when no project has a non-null shipping group. In that case
            // no product section is added, and the coupon view comes first.
            if (contentLayout != null) {
                addView(contentLayout, createListParams(MARGIN.BIG));
            }

            // A new coupon view is built on every setModel call, so its listener is attached again
            // each time.
            mViewCoupon = new ViewControllerCoupon(mController);
            mViewCoupon.setListener(new ViewControllerCoupon.IViewCoupon() {

                @Override
                public void onChangeCoupon() {
                    mExpressCheckout.update();
                }

                @Override
                public void onDeleteCoupon(String code) {
                    // Removes only the first coupon whose campaign code equals the given code. The
                    // break stops the for-each right after the remove; continuing to iterate over
                    // the modified list would raise a ConcurrentModificationException. The same
                    // list is then handed back through setCouponData.
                    CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
                    CEWECartProperties properties = cart.getProperties();
                    if (properties.getCouponData() != null) {
                        for (CouponData c : properties.getCouponData()) {
                            if (c.getCampaign().getCode().equals(code)) {
                                ArrayList<CouponData> couponData = properties.getCouponData();
                                couponData.remove(c);
                                properties.setCouponData(couponData);
                                break;
                            }
                        }
                    }
                    // update() runs even when no coupon matched or the coupon list was null.
                    mExpressCheckout.update();
                }
            });
            addView(mViewCoupon, createListParams(MARGIN.BIG));
            // The coupon view gets the cart's coupon refund amounts as a map from string keys to
            // Money.
            Map<String, Money> couponPriceMap = model.getTotalCouponRefund();
            mViewCoupon.setPrice(couponPriceMap);

            mViewTotal = new ViewTotalNTerms(mController, 16.0F, alignment);
            mViewTotal.setModel(model.getTotal());
            // Terms are disabled for only one combination: input source id 0, delivery type id 2
            // and payment method id 0. If any of the three is missing, or any other combination is
            // set, the terms stay enabled.
            CEWECartProperties properties = new CEWECartProperties(model.getCalculatedCart().getProperties());
            if (properties.getInputSource() == null || properties.getDeliveryType() == null || properties.getPaymentMethod() == null)
                mViewTotal.disableTerms(false);
            else if (properties.getInputSource().getId() == 0 && properties.getDeliveryType().getId() == 2 && properties.getPaymentMethod().getId() == 0)
                mViewTotal.disableTerms(true);
            else
                mViewTotal.disableTerms(false);

            // The caller's listener and buy-button alignment go to the totals view. It is added
            // last, so it closes the stack.
            mViewTotal.setListener(listener);
            addView(mViewTotal, createListParams(MARGIN.BIG));
        }
    }

    /**
     * Appends one fee row to a group block. The label from the string resource sits on the left,
     * and the single-line cost text is right-aligned. sidePadding is used as the top margin of
     * both texts and as the row's bottom margin. For example, the payment fee row shows its label
     * at left and the formatted gross amount at right.
     */
    private void addExtraCostsView(int string_resource, float size, int sidePadding, String costs, ViewGroup shippingGroupLayout) {
        RelativeLayout relativeLayout = new RelativeLayout(mController.getContext());
        TextView tvPostfix = new TextView(mController.getContext());
        tvPostfix.setText(getContext().getString(string_resource));
        tvPostfix.setTextSize(size);
        RelativeLayout.LayoutParams tvPostfixParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvPostfixParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tvPostfixParams.setMargins(sidePadding, sidePadding, 0, 0);

        relativeLayout.addView(tvPostfix, tvPostfixParams);

        TextView tvPrice = new TextView(getContext());
        tvPrice.setId(1234);
        tvPrice.setSingleLine(true);
        tvPrice.setSelected(true);
        tvPrice.setTextSize(size);
        tvPrice.setText(costs);
        RelativeLayout.LayoutParams tvPriceParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvPriceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tvPriceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvPriceParams.setMargins(0, sidePadding, sidePadding, 0);
        relativeLayout.addView(tvPrice, tvPriceParams);

        LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.bottomMargin = sidePadding;

        shippingGroupLayout.addView(relativeLayout, relativeLayoutParams);

    }

    /**
     * Maps the internal projectmanager id strings to pretty texts by the application that are shown
     * in the tiles as names for the categories.
     * Note: Basically this function re-add the android resources. If a new type is need it must be
     * added at this place too.
     */
    public static String mapProjectManagerIdToString(String projectManagerId, Context context) {
        // projectManagerId must be non-null, because equals is called on it. Several ids share one
        // label: cwphotoscreen, cwwalldeco and cwposter all map to the photoscreens title, and
        // cwprintcreative and both PHOTO_DESK ids map to the photos string. Any id not listed
        // falls back to productgroup_more.
        if (projectManagerId.equals("cwbook")) {
            return context.getString(R.string.pl_product_photobook);
        } else if (projectManagerId.equals("cwpurebook")) {
            return context.getString(R.string.pl_product_photobook_pure);
        } else if (projectManagerId.equals("cwphotoscreen")) {
            return context.getString(R.string.st_tile_title_photoscreens);
        } else if (projectManagerId.equals("cwwalldeco")) {
            return context.getString(R.string.st_tile_title_photoscreens);
        } else if (projectManagerId.equals("cwcalendar")) {
            return context.getString(R.string.calendars);
        } else if (projectManagerId.equals("cwmobilecase")) {
            return context.getString(R.string.st_subtop_mobilecase);
        } else if (projectManagerId.equals("cwpostcard")) {
            return context.getString(R.string.postcard);
        } else if (projectManagerId.equals("cwposter")) {
            return context.getString(R.string.st_tile_title_photoscreens);
        } else if (projectManagerId.equals("cwprintcreative")) {
            return context.getString(R.string.fotos);
        } else if (projectManagerId.equals("PHOTO_DESK_OMS")) {
            return context.getString(R.string.fotos);
        } else if (projectManagerId.equals("PHOTO_DESK_XTCI")) {
            return context.getString(R.string.fotos);
        } else if (projectManagerId.equals("cwadventcalendar")) {
            return context.getString(R.string.calendars);
        } else if (projectManagerId.equals("cwcard")) {
            return context.getString(R.string.pl_product_greetingcards);
        } else {
            return context.getString(R.string.productgroup_more);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Bottom margin choices for createListParams. NONE is 0. SMALL is 1 dp and is used between
     * rows. BIG is GetMarginMin() and is used between the main sections.
     */
    public enum MARGIN {
        NONE, SMALL, BIG
    }

    /**
     * Every child added with these params fills the parent's width and wraps its height; only the
     * bottom margin differs.
     */
    private LinearLayout.LayoutParams createListParams(MARGIN marginAfter) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (marginAfter == MARGIN.NONE) {
            lp.setMargins(0, 0, 0, 0);
        } else if (marginAfter == MARGIN.SMALL) {
            lp.setMargins(0, 0, 0, UIProperties.dipToPix(1));
        } else {
            lp.setMargins(0, 0, 0, UIProperties.GetMarginMin());
        }
        return lp;
    }

    /**
     * Protected so a subclass can supply a different row view. setModel calls it once for each
     * project in a listed group.
     */
    protected ViewOrderProject createEntry(ModelProject model) {
        ViewOrderProject entry = new ViewOrderProject(getContext());
        entry.setModel(model);
        return entry;
    }

    /**
     * Builds a coupon refund summary from the model's calculated cart costs.
     */
    protected View getViewDeliveryAndCoupon(ModelCart model) {
        return new ViewOrderDeliveryNCoupon(getContext(), model.getCalculatedCart());

    }

    /**
     * Returns the buy button's y position from the totals view, or 0 if no non-null model has been
     * set yet.
     */
    public int getBuyButtonBottom() {
        if (mViewTotal != null)
            return mViewTotal.getBuyButtonY();
        else
            return 0;
    }

    /**
     * Requires an earlier setModel call with a non-null model; otherwise mViewTotal is null.
     */
    public void enableBtnBuy() {
        mViewTotal.enableBtnBuy();
    }
}
