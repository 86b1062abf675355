/*
 * Renders the express checkout summary as a vertical stack of ViewEntry rows: signed-in person,
 * billing address, shipping or pickup details, payment and, when offered, a loyalty program.
 * setModel clears and rebuilds the whole stack from a ModelExpressCheckout, so it can be called
 * again after the model changes. The billing row and the mail-order shipping row are added at once
 * with empty text and filled in on the main thread when their flat-address tasks finish. Row taps
 * are forwarded to the single OverviewListener, which is cleared when the view leaves the window.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ModelExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderPart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.LoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.ViewLoyalty;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewMyAccountChangeBilling;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.core.text.UtilText;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewExpressOverview extends LinearLayout {

    public interface OverviewListener {
        void onClickAddressBilling();

        void onClickAddressShipping();

        void onClickPayment();

        void onClickPayback();

        void onClickPerson();

        void onInvalidPickupLocation();

    }

    private OverviewListener mListener;
    private UIController mController;

    public ViewExpressOverview(final UIController controller) {
        super(controller.getContext());
        mController = controller;
    }

    /**
     * With no cart or no login the method only logs a warning, and the view stays empty because
     * its children were already removed.
     */
    public void setModel(final ModelExpressCheckout checkout, final CWResources resources, boolean hideMandant) {
        setOrientation(VERTICAL);
        removeAllViews();
        if (checkout.getModelCart() == null) {
            LoggerFactory.getLogger(getClass()).warn("no modelCart");
        } else if (checkout.getLogin()==null) {
            LoggerFactory.getLogger(getClass()).warn("no loginData");
        } else {
            //user data
            {
                // hideMandant drops the partner name, so the person row then shows only the login
                // name.
                String subText = (hideMandant ? null : checkout.getLogin().getPartnerName());
                addEntry(true, true, R.drawable.global_ic_action_person, getContext().getString(R.string.sc_title_item_signed_as), checkout.getLogin().getLoginName(), subText, true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClickPerson();
                        }
                    }
                });
            }

            // billing address
            setupBillingAddressEntry(checkout);

            //shipping address
            setupShippingAddressEntry(checkout, resources);

            //payment
            setupPaymentEntry(checkout);

            //payback loyalty program
            setupLoyaltyProgramEntry(checkout);

        }
    }


    protected void setupPaymentEntry(final ModelExpressCheckout checkout) {
        if (checkout.getPayment() != null && checkout.getPayment().getPayment().getMethod() != null ) {
            String name = checkout.getPayment().getName();
            String subText = null;
            boolean enabled;
            // Example: a cart total of 0 with a payment method id other than 0 shows the coupon
            // text instead of the method name, and the row is disabled.
            if (checkout.getModelCart().getTotal().getValue() == 0) {
                if (checkout.getPayment().getPayment().getMethod().getId() != 0) {
                    name = getResources().getString(R.string.cart_compact_coupon);
                }
                enabled = false;
            } else {
                enabled = true;

                // A form-based method combined with more than one shipping group gets a subtext
                // about split payment.
                if (checkout.getModelCart().getNumberOfShippingGroups() > 1 && checkout.getPayment().getPayment().getMethod().isFormbased()) {
                    subText = getContext().getResources().getString(R.string.ec_summary_paymethod_splitted_product_group_pay);
                }
            }
            addEntry(true, enabled, R.drawable.uis_checkout_icon_money, getContext().getString(R.string.payment), name, subText
                    , true, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mListener != null) {
                                        mListener.onClickPayment();
                                    }
                                }
                            }
            ).setClickable(enabled);
        } else {
            // With no payment or no method chosen, the row shows an empty title but stays enabled
            // so the user can pick one.
            addEntry(false, true, R.drawable.uis_checkout_icon_money, getContext().getString(R.string.payment), "",
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onClickPayment();
                            }
                        }
                    }
            );
        }
    }

    protected void setupLoyaltyProgramEntry(final ModelExpressCheckout checkout) {
        final ModelLoyaltyProgram model = checkout.getModelLoyaltyProgram();
        if (model != null && model.getSupportedLoyaltyPartners().size() > 0) {
            // Only the first supported partner is shown; its id selects the program whose name
            // becomes the label.
            final LoyaltyProgram program = LoyaltyProgram.findProgram(model.getSupportedLoyaltyPartners().get(0).getId(), null);
            addEntry(model.getLoyaltyPartnerData() != null,
            	true, R.drawable.uis_checkout_icon_van,
                    getContext().getResources().getString(program.getNameRes()),
                    ViewLoyalty.getProgramOptionString(getContext(), model),
                    new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (mListener != null) {
                                mListener.onClickPayback();
                            }
                        }
                    });
        }
    }

    /**
     * True when every order part in every order list is a postcard; with no order parts at all it
     * also returns true.
     */
    public static boolean onlyPostcards(final ModelExpressCheckout checkout) {
        for (List<OrderPart> collection : checkout.getCartState().getOrders().values()) {
            for (OrderPart orderPart : collection) {
                if (orderPart.getProjectType() != ProjectType.POSTCARD) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Unlike onlyPostcards, this checks the cart's projects and is true as soon as one postcard
     * project appears.
     */
    private boolean containsPostcards(final ModelExpressCheckout checkout) {
        boolean containsPostcards = false;
        for (final ModelProject modelProject : checkout.getModelCart().getProjects()) {
            if (modelProject.getType() == PhotoworldProjectType.POSTCARD) {
                containsPostcards = true;
                break;
            }
        }
        return containsPostcards;
    }

    private ViewEntry addEntry(final boolean visible, final boolean enabled, final int iconId, final String imageText, final String text, final OnClickListener listener) {
        final ViewEntry viewEntry = addEntry(visible, enabled, iconId, imageText, text, null, false, listener);
        // The 8-argument overload passes enabled on as the row's clickable flag, so enabled rows
        // also show the edit icon.
        viewEntry.setEnabled(enabled);
        return viewEntry;
    }

    private ViewEntry addEntry(final boolean visible, final boolean enabled, final int iconId, final String imageText, final String text, String subText, boolean mSubTextGrey, final OnClickListener listener) {
        final LayoutParams listParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A 1dp bottom margin leaves a thin gap between rows.
        listParam.bottomMargin = UIProperties.dipToPix(1);
        final ViewEntry view = new ViewEntry(getContext(), visible, iconId, imageText, text , subText, mSubTextGrey, enabled);
        view.setOnClickListener(listener);
        addView(view, listParam);
        return view;
    }

    public void setListener(final OverviewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the listener stops pending address callbacks and clicks from reaching it after
        // the view is detached.
        setListener(null);
    }



    @SuppressWarnings("deprecation")
    void setupShippingAddressEntry(final ModelExpressCheckout checkout, final CWResources resources) {
        // Only mail-order and point-of-sale delivery get a shipping row; other delivery types add
        // none.
        if (checkout.getCartState().getSettings().getDeliveryType() == DeliveryType.MAIL_ORDER) {
            boolean onlyPostcards = onlyPostcards(checkout);
            final ViewEntry viewShipment = addEntry(true, !onlyPostcards, R.drawable.uis_checkout_icon_van, getContext().getString(R.string.shipping),
                    "", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onClickAddressShipping();
                            }
                        }
                    }
            );
            // Postcard-only orders cannot change shipping, so the row is disabled and unclickable.
            viewShipment.setClickable(!onlyPostcards);
            (checkout.getAddressShipping() == null
                    ? Task.SettableTask.create(Result.ok(""))
                    : checkout.getAddressShipping().getFlatAddress()).whenDone(Exec.inMain(), result -> {
                String shipAddress;
                String addr;
                if (result.isOk()) {
                    addr = result.get();
                } else {
                    // A failed address lookup is treated as an empty address rather than hiding
                    // the row.
                    addr = "";
                }
                if (checkout.getCartState().getSettings().getShipmentMethod() != null
                        && checkout.getCartState().getSettings().getShipmentMethod() != ShipmentMethod.STANDARD_DELIVERY) {
                    // A shipment method with pickup points but without a pickup address asks the
                    // listener at once to open shipping selection.
                    if (checkout.getCartState().getSettings().getShipmentMethod().arePickupPointsAvailable()
                            && checkout.getmModelPickupPoint().getFlatAddress() == null && mListener != null) {
                        mListener.onClickAddressShipping();
                    }
                    String shipMethod = Formatter.formatShipmentMethod(getContext(), resources, checkout.getCartState().getSettings().getShipmentMethod()) + "\n";
                    if (checkout.getCartState().getSettings().getShipmentMethod().arePickupPointsAvailable()) {
                        // Example: a pickup-capable method yields the formatted method name, a
                        // newline, then the pickup point's flat address, or nothing after the
                        // newline if none is set.
                        shipAddress = shipMethod + (checkout.getmModelPickupPoint().getFlatAddress() == null ? ""
                                : checkout.getmModelPickupPoint().getFlatAddress());
                    } else {
                        shipAddress = shipMethod + (checkout.getAddressShipping() == null ? "" : addr);

                    }
                } else {
                    String delivery = Formatter.formatDeliveryType(getContext(), resources, checkout.getCartState().getSettings().getDeliveryType()) + "\n";

                    shipAddress = delivery + (checkout.getAddressShipping() == null ? "" : addr);

                    // Standard or unset shipment method: delivery type plus address, unless
                    // neither the settings nor the lookup give an address.
                    if ((checkout.getCartState().getSettings().getShippingAddress() == null) && UtilText.isBlank(addr)) {
                        // shipping goes to the billing address
                        shipAddress = getContext().getString(R.string.checkout_expressbox_shippingaddress_is_billingaddess);
                    }

                }

                // Postcard-only orders and empty text yield a null title, which hides the title
                // line; postcard carts also get a grey note as subtext.
                String hint1 = onlyPostcards || shipAddress.isEmpty() ? null : shipAddress;
                String hint2 = containsPostcards(checkout) ? getContext().getString(R.string.checkout_expressbox_shippingaddress_is_address_on_postcard) : null;
                viewShipment.setTitle(hint1);
                viewShipment.setSubText(hint2, true);
                return Result.none();
            });
        } else if (checkout.getCartState().getSettings().getDeliveryType() == DeliveryType.POINT_OF_SALES) {
            // The point-of-sale row is built at once from the store's flat address, with no
            // waiting on a task.
            String text = Formatter.formatDeliveryType(getContext(), resources, checkout.getCartState().getSettings().getDeliveryType()) + "\n";

            text = text + (checkout.getStoreLocation().getFlatAddress() == null ? ""
                    : checkout.getStoreLocation().getFlatAddress());
            boolean onlyPostcards = onlyPostcards(checkout);
            final ViewEntry viewShipment = addEntry(true, !onlyPostcards, R.drawable.uis_checkout_icon_van, getContext().getString(R.string.shipping),
                    text, containsPostcards(checkout) ? getContext().getString(R.string.checkout_expressbox_shippingaddress_is_address_on_postcard) : null, true, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onClickAddressShipping();
                            }
                        }
                    }
            );
            viewShipment.setClickable(!onlyPostcards);
        }
    }


    /**
     * The billing row is always added, first with an empty title, so the user can tap it even when
     * no billing address exists.
     */
    void setupBillingAddressEntry(final ModelExpressCheckout checkout) {
        final ViewEntry viewInvoice = addEntry(true, true, R.drawable.global_ic_action_place, getContext().getString(R.string.bill_adress), "",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClickAddressBilling();
                        }
                    }
                }
        );

        ModelAddress modelAddressBilling = checkout.getAddressBilling();
        if (modelAddressBilling != null) {
            // User-property tracking runs before the address text is requested.
            ViewMyAccountChangeBilling.trackUserProperties(modelAddressBilling.getAddress(), mController);

            // The title is filled in on the main thread once the flat address resolves; a failure
            // leaves an empty title.
            modelAddressBilling.getFlatAddress().whenDone(Exec.inMain(), result -> {
                if (result.isOk()) {
                    viewInvoice.setTitle(result.get());
                } else {
                    viewInvoice.setTitle("");
                }
                return Result.none();
            });
        }
    }



}
