/*
 * An Android view for an express checkout screen. It turns the cart state's recommendations into
 * automatic cart-property changes or into dialogs, and shows an order overview beside or above the
 * cart and its buy button. setModel is the entry point: it rebuilds the layout and then walks a
 * fixed chain of recommendation types in order. Most branches either write the cart module's
 * properties and call ExpressCheckout.update(), or open a login, address, delivery, payment or
 * loyalty dialog whose callbacks end in update() or in going back to the prior UI state.
 * mDialogDelivery and mDialogShipping stop a second delivery or address dialog from opening, the
 * per-session edited flags keep unverified-address prompts from repeating, and
 * mDeliveryDialogStarted ties a finished delivery step to the payment dialog that follows.
 * Shipping addresses are fetched on a worker thread with a retry dialog and then shown on the main
 * thread.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.DialogAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CouponRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderCalculationRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewExpressCheckoutShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewTotalNTerms;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.DialogLoyalty;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ViewExpressOverview;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.DialogPayment;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.CartChanges;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.DialogDelivery;
import de.brilaro.cewe.applib.core.ui.views.ObservableScrollView;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.DTStoreLocation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Implementing TermsAndBuyListener lets the embedded cart view ask readyToOrder before it enables
 * buying, and report a buy click through onBuy.
 */
public class ViewExpressCheckout extends LinearLayout implements ViewTotalNTerms.TermsAndBuyListener {

    /**
     * Callbacks to the hosting screen. onCancelLogin is sent when login is cancelled while logged
     * out, when the user logs out, or when a required billing address dialog is cancelled.
     * onActionBarNeedsReset follows the delivery steps, and reenterExpressCheckout follows a
     * registration.
     */
    public interface ViewExpressCheckoutListener {
        void onCancelLogin();

        void onActionBarNeedsReset();

        void onUpdate();

        void reenterExpressCheckout();
    }

    /**
     * Compared with DisplayMetrics.widthPixels, so the value is in physical pixels, not dp. Only
     * setModel applies this minimum; onConfigurationChanged checks orientation alone.
     */
    public static final int MIN_SCREEN_WIDTH_FOR_HORIZONTAL_LAYOUT = 800;
    private UIController mController;
    private ExpressCheckout mExpressCheckout;
    /**
     * While true and the cart state has any recommendation, setModel first restores the last-used
     * payment, shipping address and point of sale, and clears the flag in the same pass. A DFM
     * cart paid at the store, or whose last-used payment was at the store, clears it without
     * restoring anything.
     */
    private boolean mFirstStart = true;
    /**
     * Set after a billing address is saved in this session, or from the start when firstStart is
     * false. While set, EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS no longer opens the billing
     * dialog.
     */
    private boolean mBillingAlreadyEditedPerSession = false;
    /**
     * The shipping counterpart of mBillingAlreadyEditedPerSession. It is set in
     * onShippingAddressChanged and gates EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS.
     */
    private boolean mShippingAlreadyEditedPerSession = false;
    /**
     * True once a delivery or shipping-address step has just finished. The next SET_PAYMENT pass
     * hands it to editPayment as goBackToLastDialog, so cancelling payment reopens the delivery
     * next step. The final else branch of setModel clears it as well.
     */
    private boolean mDeliveryDialogStarted;
    private ModelExpressCheckout mModel;
    private ViewExpressCheckoutListener mListener;
    /**
     * Rebuilt on every layout pass. Both scroll listeners and scrollDown work on whichever
     * instance is current.
     */
    private ObservableScrollView mCartScrollView;
    /**
     * Kept across layout rebuilds unless clearViews is true. getViewCart detaches it from its old
     * parent so it can be added again.
     */
    private ViewExpressCheckoutShoppingCart mViewCheckoutCart;
    private ViewExpressOverview mViewOverview;

    private boolean mIsDfmCart;
    private boolean mIsDfmCartPayAtStore;

    /**
     * Shown only while the content is taller than the cart scroll view and the buy button's bottom
     * lies below the visible area. When null, the scroll listeners leave it alone.
     */
    private MenuItem mScrollDownItem;

    /**
     * A false firstStart sets both edited flags at once, so neither unverified-address
     * recommendation opens a dialog in this view's lifetime.
     */
    public ViewExpressCheckout(UIController controller, ExpressCheckout listener, boolean firstStart) {
        super(controller.getContext());
        mController = controller;
        mExpressCheckout = listener;
        mShippingAlreadyEditedPerSession = mBillingAlreadyEditedPerSession = !firstStart;
        mFirstStart = firstStart;
    }

    /**
     * Called with each new model. It rebuilds the layout, then acts on at most one recommendation
     * from the if/else chain, except in the final else branch, where coupon, article,
     * transfer-coupon and crash recommendations can each act in one pass. Branches that change
     * cart properties finish with mExpressCheckout.update().
     */
    public void setModel(final ModelExpressCheckout model) {
        mModel = model;
        // Only the log line is guarded. The code further down reads mModel without a null check,
        // so a null model is not supported past this point.
        if (mModel != null) {
            LoggerFactory.getLogger(ViewExpressCheckout.class).debug("cartState is {}", mModel.getCartState());
        }
        // New layout containers are built on every call. clearViews=true in both layout methods
        // discards the old overview and cart views so they are rebuilt from the new model.
        removeAllViews();
        // Horizontal only in landscape with at least MIN_SCREEN_WIDTH_FOR_HORIZONTAL_LAYOUT pixels
        // of width. For example, 1280x800 gives horizontal, while 700x400 gives vertical because
        // 700 < 800.
        if(getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels && getResources().getDisplayMetrics().widthPixels >= MIN_SCREEN_WIDTH_FOR_HORIZONTAL_LAYOUT) {
            setLayoutHorizontal(model, true);
        }
        else {
            setLayoutVertical(model, true);
        }

        // Built from the cart module's current property map. The CartChanges seeded from it
        // carries the current payment, address, delivery and shipment values into the delivery,
        // payment and shipping dialogs opened below.
        final CEWECartProperties currentProperties = new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class).getProperties().getProperties());
        final CartChanges changes = new CartChanges(mController,
                                                    currentProperties.getPaymentMethod(),
                                                    currentProperties.getCreditCardType(),
                                                    currentProperties.getOnlineTransferMethod(),
                                                    currentProperties.getShippingAddress(),
                                                    currentProperties.getDeliveryType(),
                                                    currentProperties.getPointOfSalesLocationId(),
                                                    currentProperties.getShipmentMethod(),
                                                    currentProperties.getShipmentMethodUserId(),
                                                    currentProperties.getShipmentMethodMobilePhone(),
                                                    currentProperties.getShipmentMethodPickupPointId());

        // For a DFM cart, store payment suppresses the first-start restore. This happens either
        // because the cart is already set to PAYMENT_AT_STORE or because it was the last-used
        // method.
        mIsDfmCart = UtilCheckout.isDfmCart(mModel.getCartState());
        if (mIsDfmCart) {
            if(mController.getCEWE().getModule(CWMCart.class).getProperties().getPaymentMethod() == PaymentMethod.PAYMENT_AT_STORE){
                mIsDfmCartPayAtStore = true;
                mFirstStart = false;
            }
            else {
                mIsDfmCartPayAtStore = false;
                if (model.getLastUsed().getPaymentMethod() == PaymentMethod.PAYMENT_AT_STORE) {
                    mFirstStart = false;
                }
            }
        }

        // On a first start with any recommendation pending, this branch wins over every specific
        // recommendation. It restores the last-used values, clears mFirstStart, and leaves the
        // specific recommendations to later setModel calls.
        if (recommendations() > 0 && mFirstStart) {
            mFirstStart = false;
            // The last-used payment method and card are restored only if the cart still offers
            // that method. The online transfer method and shipping address below are restored
            // unconditionally.
            if (model.getLastUsed().getPaymentMethod() != null && mModel.getCartState().hasPaymentMethodAvailable(model.getLastUsed().getPaymentMethod())) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(model.getLastUsed().getPaymentMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(model.getLastUsed().getCreditCard());
            }
            mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(model.getLastUsed().getOnlineTransferMethod());
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShippingAddress(model.getLastUsed().getShippingAddress());
            // The last-used point of sale is restored only when the cart has none yet and delivery
            // isn't ON_SITE. An ON_SITE location comes from the projects in the
            // SET_POINT_OF_SALES_LOCATION branch.
            if(mModel.getCartState().getSettings().getPointOfSalesLocationId() == null && mModel.getCartState().getSettings().getDeliveryType() != DeliveryType.ON_SITE) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setPointOfSalesLocationId(model.getLastUsed().getPointOfSalesLocationId());
            }
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.LOGIN_USER)) {
            editLogin();
        } else if (recommends(RecommendationType.ADD_BILLING_ADDRESS)) {
            editBillingAddress();
        } else if (recommends(RecommendationType.SET_BILLING_ADDRESS)) {
            // Adopts the billing address the cart state offers by its id, with no dialog.
            mController.getCEWE().getModule(CWMCart.class).getProperties().setBillingAddress(model.getCartState().getAvailableBillingAddress().getId());
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) && !mBillingAlreadyEditedPerSession) {
            editBillingAddress();
        } else if (recommends(RecommendationType.SET_DELIVERY)) {
            // When isCustCardiety() is true, delivery is forced to MAIL_ORDER without a dialog.
            // Otherwise the user picks it in the delivery dialog.
            if (mController.getCEWE().getModule(CWMCustomization.class).isCustCardiety()) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.MAIL_ORDER);
                mExpressCheckout.update();
            } else {
                editDeliveryMethod(changes);
            }
        } else if (recommends(RecommendationType.SET_DELIVERY_TO_MAIL)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.MAIL_ORDER);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.SET_DELIVERY_TO_POS)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.POINT_OF_SALES);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.SET_SHIPPING_METHOD_TO_STANDARD_DELIVERY)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethod(ShipmentMethod.STANDARD_DELIVERY);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodPickupPointId(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodMobilePhone(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodUserId(null);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.REMOVE_SHIPPING_METHOD)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethod(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodPickupPointId(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodMobilePhone(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodUserId(null);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.SET_SHIPPING_METHOD)) {
            editDeliveryMethod(changes);
        } else if (recommends(RecommendationType.SET_PAYMENT)
                  || recommends(RecommendationType.SET_CREDIT_CARD)
                  || recommends(RecommendationType.SET_ONLINE_TRANSFER_METHOD)) {
            // A pending card or transfer choice is filled from the last-used values only if both
            // the method and the card or transfer method are still available. The field the other
            // option uses is cleared so only one is set.
            if (recommends(RecommendationType.SET_CREDIT_CARD) && model.getLastUsed().getPaymentMethod() != null && mModel.getCartState().hasPaymentMethodAvailable(model.getLastUsed().getPaymentMethod()) &&
                model.getLastUsed().getCreditCard() != null && mModel.getCartState().hasCreditCardAvailable(model.getLastUsed().getCreditCard())) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(model.getLastUsed().getPaymentMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(model.getLastUsed().getCreditCard());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(null);
                mExpressCheckout.update();

            } else if (recommends(RecommendationType.SET_ONLINE_TRANSFER_METHOD) && model.getLastUsed().getPaymentMethod() != null && mModel.getCartState().hasPaymentMethodAvailable(model.getLastUsed().getPaymentMethod()) &&
                        model.getLastUsed().getOnlineTransferMethod() != null && mModel.getCartState().hasOnlineTransferMethodAvailable(model.getLastUsed().getOnlineTransferMethod())) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(model.getLastUsed().getPaymentMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(null);
                mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(model.getLastUsed().getOnlineTransferMethod());
                mExpressCheckout.update();

            } else if (mModel.getCartState().getAvailablePayments().size() == 1) {
                try {
                    // If the only option is BILL and the user is flagged as defaulting, a
                    // RuntimeException is thrown. The catch below wraps it again, so setModel ends
                    // with an exception instead of selecting BILL.
                    if(mModel.getCartState().getAvailablePayments().iterator().next().getMethod() == PaymentMethod.BILL && mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().getUser().getContent().getDefaultingUser().isValue()) {
                        throw new RuntimeException();
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
                mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(mModel.getCartState().getAvailablePayments().iterator().next().getMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(mModel.getCartState().getAvailablePayments().iterator().next().getCreditCard());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(mModel.getCartState().getAvailablePayments().iterator().next().getOnlineTransferMethod());
                mExpressCheckout.update();
            }
            else {
                // A cart whose total gross is 0, for example one fully paid by a coupon, gets
                // CREDIT_CARD and the first offered credit card type without a dialog. If no
                // offered payment has a card type, the method stays set and the payment dialog
                // opens anyway.
                if(mModel.getModelCart() != null  &&
                        mModel.getModelCart().getCalculatedCart().getCost(CostType.TOTAL).getGross().getValue() == 0 &&
                        mModel.getCartState().hasPaymentMethodAvailable(PaymentMethod.CREDIT_CARD)){
                    mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(PaymentMethod.CREDIT_CARD);
                    for(Payment payment : mModel.getCartState().getAvailablePayments()) {
                        if(payment.getCreditCard() != null) {
                            mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(payment.getCreditCard());
                            mExpressCheckout.update();
                            return;
                        }
                    }
                }
                // goBackToLastDialog takes mDeliveryDialogStarted, so cancelling a payment dialog
                // that directly follows a delivery step returns to the delivery next step. The
                // flag is cleared right after for later passes.
                editPayment(false, mDeliveryDialogStarted, changes);
                mDeliveryDialogStarted = false;
            }
        } else if (recommends(RecommendationType.REMOVE_CREDIT_CARD)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(null);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.REMOVE_ONLINE_TRANSFER_METHOD)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(null);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.REMOVE_SHIPPING_ADDRESS)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShippingAddress(null);
            mExpressCheckout.update();
        } else if (recommends(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS) && !mShippingAlreadyEditedPerSession) {
            // cancelable=false and no goBack: this prompt comes from the recommendation and not
            // from a user click.
            editShipping(false, false, changes);
        } else if (recommends(RecommendationType.SET_POINT_OF_SALES_LOCATION)) {
            // currentProperties still holds the values read at the start of this call, so this
            // checks the delivery type as it was before any change made here.
            if(currentProperties.getDeliveryType() == DeliveryType.ON_SITE) {
                //OnSite Projects -> all with the same StoreLocation
                DataSource ds = mController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().getIndex().get();
                // 0 means that no project has been seen yet. For example, location ids 42 and 42
                // give 42, while 42 and 7 throw "found differing StoreLocations in projects".
                long locid = 0;
                for(ModelProject project : mModel.getModelCart().getProjects()) {
                    // Every project must be in the ON_SITE shipping group. The group is compared
                    // as the decimal string of its id.
                    if(!(ShippingGroup.ON_SITE.getId() + "").equals(project.getShippingGroup())){
                        throw new RuntimeException("bad shipping group for delivery 'on-site'");
                    }
                    final Id projId = Id.create(ds.getId(), project.getProjectId());
                    final DTO dto = DS.get(ds, projId).get();
                    // A project without a stored location yields an empty StoreLocation, whose
                    // null location id triggers the exception below.
                    final StoreLocation sl = dto.get(DTStoreLocation.class).get(new StoreLocation());
                    if(sl.getLocId() == null) {
                        throw new RuntimeException("no locid set in project");
                    }
                    if(locid == 0) {
                        locid = sl.getLocId().getValue();
                    }
                    else if(locid != sl.getLocId().getValue()) {
                        throw new RuntimeException("found differing StoreLocations in projects");
                    }
                }
                // The common location becomes the point of sale through CartChanges, which applies
                // it to the cart before the update.
                changes.setPosId(locid);
                changes.applyChanges();
                mExpressCheckout.update();
                if(mListener != null) {
                    mListener.onActionBarNeedsReset();
                }
            }
            else {
                // For other delivery types, the delivery next-step flow picks a point of sale or
                // pickup point. The second callback takes this view back to the prior UI state.
                DialogDelivery.goToNextStep(mController, new DialogDelivery.ListenerDeliveryNextStep() {

                    @Override
                    public void onEditAdress() {
                        // An address edit invalidates any pickup point. The shipping dialog here
                        // gets a null CartChanges, so a saved address is not written through
                        // changes in onShippingAddressChanged.
                        if (changes != null) {
                            changes.setShipmentMethodPickupPointId(null);
                        }
                        editShipping(true, false, null);
                        if (mListener != null) {
                            mListener.onActionBarNeedsReset();
                        }
                    }

                    @Override
                    public void onUpdateCheckout(long posId, String pickupPointId) {
                        if (changes != null) {
                            changes.setPosId(posId);
                            changes.setShipmentMethodPickupPointId(pickupPointId);
                            changes.applyChanges();
                        }
                        mExpressCheckout.update();
                        if (mListener != null) {
                            mListener.onActionBarNeedsReset();
                        }
                    }
                }, (posId, noParcelShop) -> {
                    mController.switchToPriorState(UIStates.UIDirection.Backward);
                }, changes, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
            }
        } else if (recommends(RecommendationType.REMOVE_POINT_OF_SALES_LOCATION)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setPointOfSalesLocationId(null);
            mExpressCheckout.update();
        } else {
            // Runs before the other checks in this branch and does nothing unless a REMOVE_COUPON*
            // type is present. It may call update, and later checks in this branch can call update
            // again in the same pass.
            handleCouponRecommendation(() -> mExpressCheckout.update());

            if(recommends(RecommendationType.REMOVE_ARTICLE)) {
                List<Long> articlesToDelete = new ArrayList<>();
                // Collects the order ids of every REMOVE_ARTICLE recommendation. Each one is
                // expected to be an OrderRecommendation, since it is cast without a check.
                for(Recommendation r : mModel.getCartState().getRecommendations()) {
                    if(r.getRecommendationType() == RecommendationType.REMOVE_ARTICLE) {
                        articlesToDelete.add(((OrderRecommendation)r).getOrderId());
                    }
                }
                Cart myCart = mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
                List<Order> orders = myCart.getOrders();
                // Iterates over a copy so that removing from the cart's live order list does not
                // disturb the loop. The cart is committed after each removal, and a failed commit
                // is only logged.
                for(Order order: new ArrayList<>(orders)) {
                    if(articlesToDelete.contains(order.getId())) {
                        myCart.getOrders().remove(order);
                        try {
                            myCart.commit();
                        } catch (IOException e) {
                            Log.d(getClass(),e.getMessage());
                        }
                    }
                }
                mExpressCheckout.update();
                // Returns early, so transfer-coupon, crash-dialog and missing-cart handling wait
                // for the next setModel pass.
                return;
            }

            if (recommends(RecommendationType.SET_TRANSFER_COUPON)) {
                // The first OrderCalculationRecommendation in the list supplies the order hashes,
                // whatever its type. The method returns so the REMOVE_TRANSFER_COUPON check below
                // is skipped.
                for(Recommendation r : mModel.getCartState().getRecommendations()) {
                    if (r instanceof OrderCalculationRecommendation) {
                       mController.getCEWE().getModule(CWMCart.class).getProperties().setOrdersApplicableForTransferCoupon((((OrderCalculationRecommendation) r).getOrderCalculationHashes()));
                       mExpressCheckout.update();
                       return;
                    }
                }
            }

            if (recommends(RecommendationType.REMOVE_TRANSFER_COUPON)) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setOrdersApplicableForTransferCoupon(null);
                mExpressCheckout.update();
            }

            if (recommends(RecommendationType.SHOW_CRASH_DIALOG)) {
                for (Recommendation recommendation: mModel.getCartState().getRecommendations()) {
                    // Only the first MisconfigurationRecommendation is shown, as an exception
                    // dialog carrying its description. Closing the dialog goes back to the prior
                    // UI state.
                    if (recommendation instanceof MisconfigurationRecommendation) {
                        DefaultFutureManager.showExceptionDialog(mController, new RuntimeException(((MisconfigurationRecommendation) recommendation).getDescription()), null, null, (dialog, unused) -> {
                            mController.switchToPriorState(UIStates.UIDirection.Backward);
                        });
                        return;
                    }
                }
            }
            // A state with no calculated cart model cannot be shown for ordering, so the view goes
            // back.
            if (mModel.getModelCart() == null) {
                mController.switchToPriorState(UIStates.UIDirection.Backward);
            }

            mDeliveryDialogStarted = false;
        }
    }


    /**
     * Applies a REMOVE_COUPON* recommendation. It shows a message for the matching reason, removes
     * the named coupon, or all coupon data when the recommendation has no code, and then runs
     * onServerPropertiesChanged.
     */
    private void handleCouponRecommendation(Runnable onServerPropertiesChanged) {
        if (!recommendsStartsWith("REMOVE_COUPON")) {
            return;
        }
        CEWECartProperties props = mController.getCEWE().getModule(CWMCart.class).getProperties();
        String couponCode = null;
        Integer maxAllowedDiscountCoupons = null;
        for (Recommendation r : mModel.getCartState().getRecommendations()) {
            // The same case-insensitive prefix test as recommendsStartsWith. The first matching
            // recommendation must be a CouponRecommendation and alone supplies the code and the
            // allowed count.
            if (r.getRecommendationType().name().toLowerCase().startsWith("REMOVE_COUPON".toLowerCase())) {
                couponCode = ((CouponRecommendation) r).getCouponCode();
                maxAllowedDiscountCoupons = ((CouponRecommendation) r).getMaxAllowedDiscountCoupons();
                break;
            }
        }
        // The reasons are tested in this order and the first present one picks the text. If none
        // of them is present, desc stays null while the dialog is still shown.
        TextRes desc = null;
        if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_66);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_67);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_70);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_71);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_72);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_73);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_74);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_73);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_77);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_78);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_79);
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_COUPONS_CANNOT_BE_COMBINED)) {
            // Fills the plural message with the allowed number of combined coupons, defaulting to
            // 1 when the server sent none. For example, a maximum of 3 selects the plural form for
            // 3 and inserts 3.
            int quantity = maxAllowedDiscountCoupons != null ? maxAllowedDiscountCoupons : 1;
            desc = TextRes.from(getContext()
                                      .getResources()
                                      .getQuantityString(R.plurals.libcewe_error_xtci_65, quantity, quantity));
        }
        else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_ENTERED)) {
            desc = TextRes.from(R.string.libcewe_error_xtci_79);
        }

        DialogBuilderFactory.showMessageDialog(getContext(),
                                               null,
                                               desc).show();

        // A recommendation without a coupon code clears every coupon in the cart properties.
        if (couponCode == null) {
            props.setCouponData(null);
        }
        else if(props.getCouponData() != null) {
            // Only the first coupon whose campaign code matches is removed. The loop breaks right
            // after changing the list, so iteration never continues over the changed list.
            for (CouponData coupon : props.getCouponData()) {
                if (coupon.getCampaign().getCode().equals(couponCode)) {
                    ArrayList<CouponData> coupons = props.getCouponData();
                    coupons.remove(coupon);
                    props.setCouponData(coupons);
                    break;
                }
            }
        }
        if (onServerPropertiesChanged != null) {
            onServerPropertiesChanged.run();
        }
    }

    /**
     * Checks the set of distinct recommendation types in the current model's cart state, so mModel
     * must be set.
     */
    private boolean recommends(RecommendationType type) {
        return mModel.getCartState().getRecommendationTypes().contains(type);
    }

    /**
     * Case-insensitive prefix match on the enum constant names. For example, "REMOVE_COUPON"
     * matches REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED.
     */
    private boolean recommendsStartsWith(String prefix) {
        for (RecommendationType type: mModel.getCartState().getRecommendationTypes()) {
            if (type.name()
                    .toLowerCase()
                    .startsWith(prefix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts distinct recommendation types, not recommendations. Two REMOVE_ARTICLE entries count
     * as one.
     */
    private int recommendations() {
        return mModel.getCartState().getRecommendationTypes().size();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mModel == null) {
            return;
        }
        removeAllViews();
        // Only orientation decides here. MIN_SCREEN_WIDTH_FOR_HORIZONTAL_LAYOUT is not checked on
        // configuration changes.
        if(getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
            setLayoutHorizontal(mModel, false);
        }
        else {
            setLayoutVertical(mModel, false);
        }
    }

    /**
     * The cart view is created once per clearViews cycle. On reuse it is removed from its previous
     * parent first, because an Android view with a parent cannot be added to another container.
     */
    private ViewExpressCheckoutShoppingCart getViewCart(ModelExpressCheckout model, ViewTotalNTerms.BUY_BUTTON_ALIGNMENT buyButtonAlignment) {
        if(mViewCheckoutCart == null) {
            mViewCheckoutCart = new ViewExpressCheckoutShoppingCart(mController, mExpressCheckout);
            // The buy button alignment is fixed when the view is created. A reused view keeps the
            // alignment of the layout that created it.
            mViewCheckoutCart.setModel(model.getModelCart(), this, buyButtonAlignment);
        }
        else {
            ((ViewGroup)mViewCheckoutCart.getParent()).removeView(mViewCheckoutCart);
        }
        return mViewCheckoutCart;
    }

    /**
     * The overview is reused like the cart view. Its listener is replaced on every call, so clicks
     * use a CartChanges seeded from the cart properties as they were at the latest layout build.
     */
    private View getViewOverview(ModelExpressCheckout model) {
        if(mViewOverview == null) {
            mViewOverview = new ViewExpressOverview(mController);
            mViewOverview.setModel(model, mController.getCEWE().getModule(CWMResources.class).getFactory(), mController.getCEWE().getModule(CWMCustomization.class).isSingleCustomer());
        }
        else {
            ((ViewGroup)mViewOverview.getParent()).removeView(mViewOverview);
        }
        final CEWECartProperties currentProperties = new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class).getProperties().getProperties());
        final CartChanges changes = new CartChanges(mController,
                                                    currentProperties.getPaymentMethod(),
                                                    currentProperties.getCreditCardType(),
                                                    currentProperties.getOnlineTransferMethod(),
                                                    currentProperties.getShippingAddress(),
                                                    currentProperties.getDeliveryType(),
                                                    currentProperties.getPointOfSalesLocationId(),
                                                    currentProperties.getShipmentMethod(),
                                                    currentProperties.getShipmentMethodUserId(),
                                                    currentProperties.getShipmentMethodMobilePhone(),
                                                    currentProperties.getShipmentMethodPickupPointId());
        mViewOverview.setListener(new ViewExpressOverview.OverviewListener() {
            @Override
            public void onClickPerson() {
                editLogin();
            }

            @Override
            public void onClickAddressBilling() {
                editBillingAddress();
            }

            @Override
            public void onClickPayment() {
                editPayment(true, false, changes);
            }

            @Override
            public void onClickAddressShipping() {
                editDeliveryMethod(changes);
            }

            @Override
            public void onInvalidPickupLocation() {
                // Clears the pickup point on a CEWECartProperties built from the cart module's
                // property map, then updates.
                new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class)
                                               .getProperties()
                                               .getProperties()).setShipmentMethodPickupPointId(null);
                mExpressCheckout.update();
            }

            @Override
            public void onClickPayback() {
                editLoyaltyData();
            }
        });

        return mViewOverview;
    }


    /**
     * After the user picks a loyalty partner, the user profile is updated in the background behind
     * a progress dialog that cannot be cancelled. update() runs on the main thread whether the
     * call succeeded or failed.
     */
    private void editLoyaltyData() {
        DialogLoyalty.showLoyaltySelection(mController, mModel.getModelLoyaltyProgram(),
                                   (LoyaltyPartnerData data) -> {
                                       final Task task = Task.create(Exec.inBackground(),
                                                                     () -> {
                                                                         try {
                                                                             // A selection without a type makes no server call,
                                                                             // but the checkout is still updated.
                                                                             if (data.getType() != null) {
                                                                                 mController.getCEWE()
                                                                                            .getModule(CWMXTCIService.class)
                                                                                            .getXTCI()
                                                                                            .updateUser(data);
                                                                             }
                                                                         }
                                                                         catch (Exception e) {
                                                                             e.printStackTrace();
                                                                             // Failures are turned into an error result, not
                                                                             // thrown. The whenDone callback below ignores the
                                                                             // result and always updates.
                                                                             return AsyncErr.failed(
                                                                                     new Err<>(Throwable.class, e));
                                                                         }
                                                                         return Result.none();
                                                                     })
                                                              .whenDone(Exec.inMain(),
                                                                        result -> {
                                                                            mExpressCheckout.update();
                                                                            return Result.none();
                                                                        });

                                       Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
                                   }, () -> {
        });
    }

    /**
     * Opens the payment dialog only if no delivery or address dialog is open, preselecting the
     * model's current payment. cancelable=false means cancelling leaves the checkout, since a
     * payment is then required. goBackToLastDialog=true returns to the delivery next step instead.
     */
    private void editPayment(boolean cancelable, boolean goBackToLastDialog, final CartChanges changes) {
        if (mDialogDelivery == null && mDialogShipping == null) {
            Payment payment = null;
            if(mModel.getPayment() != null) {
                payment = mModel.getPayment().getPayment();
            }

            mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.PAYMETHOD_STARTED);
            DialogPayment.show(mController, mModel.getCartState(), payment, new DialogPayment.ListenerPayment() {
                @Override
                public void onCancel() {
                    if (goBackToLastDialog) {
                        DialogDelivery.goToNextStep(mController, new DialogDelivery.ListenerDeliveryNextStep() {

                            @Override
                            public void onEditAdress() {
                                // For a postcards-only model, the address dialog is skipped and
                                // the address step completes with a null address id.
                                if(ViewExpressOverview.onlyPostcards(mModel)) {
                                    onShippingAddressChanged(null, changes);
                                }
                                else {
                                    editShipping(true, true, changes);
                                }

                                if (mListener != null) {
                                    mListener.onActionBarNeedsReset();
                                }
                            }

                            @Override
                            public void onUpdateCheckout(long posId, String pickupPointId) {
                                if (changes != null) {
                                    changes.setPosId(posId);
                                    changes.setShipmentMethodPickupPointId(pickupPointId);
                                    changes.applyChanges();
                                }
                                mExpressCheckout.update();
                                if (mListener != null) {
                                    mListener.onActionBarNeedsReset();
                                }
                            }
                        }, (posId, noParcelShop) -> {
                            // Reopens the delivery dialog when the next step ends without a chosen
                            // point of sale.
                            if(!posId.isPresent()) {
                                editDeliveryMethod(changes);
                                if (mListener != null) {
                                    mListener.onActionBarNeedsReset();
                                }
                            }
                        }, changes, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
                    } else {
                        if(!cancelable){
                            mController.switchToPriorState(UIStates.UIDirection.Backward);
                        }
                    }
                }

                @Override
                public void onValid() {
                    mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.PAYMETHOD_SUCCESSFUL);
                    ViewExpressCheckout.this.mExpressCheckout.update();
                }
            }, true, mExpressCheckout);
        }
    }

    /**
     * The login dialog's callbacks call mListener directly, so setListener must have been called
     * before any of them fires.
     */
    private void editLogin() {
        DialogLogin.show(mController, false, new DialogLogin.ListenerLogin() {

            @Override
            public void onCancel() {
                // Cancelling only ends the checkout if the user really isn't logged in. A
                // cancelled dialog over a live session is only logged.
                if (!mExpressCheckout.isLoggedIn()) {
                    LoggerFactory.getLogger(getClass().getSimpleName()).info("Cancel: User is not logged in!");
                    mListener.onCancelLogin();
                }
                else {
                    LoggerFactory.getLogger(getClass().getSimpleName()).info("Cancel: User is still logged in!");
                }
            }

            @Override
            public void onLoggedOut() {
                mListener.onCancelLogin();
            }

            @Override
            public void onRegisteredAndLoggedIn() {
                mListener.reenterExpressCheckout();
            }

            @Override
            public void onLoggedIn() {
                mExpressCheckout.update();
            }
        });
    }

    /**
     * No ADD_BILLING_ADDRESS recommendation is taken to mean that the user has a billing address.
     */
    private boolean hasUserBillingAddress() {
        return !recommends(RecommendationType.ADD_BILLING_ADDRESS);
    }

    /**
     * Non-null while the delivery dialog is open. It stops editDeliveryMethod and editPayment from
     * opening another dialog, and is cleared by each dialog callback and by onPause.
     */
    private Dialog mDialogDelivery;
    /**
     * Holds either the billing or the shipping address dialog, so only one of them can be open.
     * editPayment also waits for it to be null.
     */
    private Dialog mDialogShipping;

    /**
     * Opens the delivery dialog unless one is already open. Every outcome clears mDialogDelivery
     * first, so the dialog can be opened again, and dismisses the dialog through postIn with a
     * delay of 10.
     */
    private void editDeliveryMethod(final CartChanges changes) {
        if (mDialogDelivery == null) {
            mDialogDelivery = DialogDelivery.showDelivery(mController, mController.getServicePermissions(), changes, new DialogDelivery.ListenerDeliveryDialog() {

                @Override
                public void onError(final Dialog dialog, CartChanges changes) {
                    mDialogDelivery = null;
                    if (dialog != null) {
                        mController.postIn(10, () -> dialog.dismiss());
                    }
                    mExpressCheckout.update();
                }

                @Override
                public void onCancel(final Dialog dialog, CartChanges changes) {
                    // Cancelling while delivery or a shipping method is still required leaves the
                    // checkout, because the cart cannot be ordered without them. Otherwise the
                    // checkout just refreshes.
                    if(recommends(RecommendationType.SET_DELIVERY) || recommends(RecommendationType.SET_SHIPPING_METHOD)){
                        mDialogDelivery = null;
                        if (dialog != null) {
                            mController.postIn(10, () -> dialog.dismiss());
                        }
                        mController.switchToPriorState(UIStates.UIDirection.Backward);
                    }
                    else {
                        mDialogDelivery = null;
                        if (dialog != null) {
                            mController.postIn(10, () -> dialog.dismiss());
                        }
                        mExpressCheckout.update();
                    }
                }

                @Override
                public void onOk(final Dialog dialog , final CartChanges changes) {
                    mDialogDelivery = null;
                    if (dialog != null) {
                        mController.postIn(10, () -> dialog.dismiss());
                    }

                    DialogDelivery.goToNextStep(mController, new DialogDelivery.ListenerDeliveryNextStep() {

                        @Override
                        public void onEditAdress() {
                            if (changes != null) {
                                changes.setShipmentMethodPickupPointId(null);
                            }

                            if(ViewExpressOverview.onlyPostcards(mModel)) {
                                onShippingAddressChanged(null, changes);
                            }
                            else {
                                editShipping(true, true, changes);
                            }

                            if (mListener != null) {
                                mListener.onActionBarNeedsReset();
                            }
                        }

                        @Override
                        public void onUpdateCheckout(long posId, String pickupPointId) {
                            // Marks that the delivery step finished, so the payment dialog that
                            // may follow on the next SET_PAYMENT pass can return here if
                            // cancelled.
                            mDeliveryDialogStarted = true;
                            if (changes != null) {
                                changes.setPosId(posId);
                                changes.setShipmentMethodPickupPointId(pickupPointId);
                                changes.applyChanges();
                            }
                            mExpressCheckout.update();
                            if (mListener != null) {
                                mListener.onActionBarNeedsReset();
                            }
                        }
                    }, (optionalPosId, noParcelShop) -> {
                        // An empty point-of-sale result sends the user back to the delivery dialog
                        // instead of leaving a half-set delivery.
                        if(!optionalPosId.isPresent()) {
                            editDeliveryMethod(changes);
                            if (mListener != null) {
                                mListener.onActionBarNeedsReset();
                            }
                        }
                    }, changes, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
                }
            });
        }
    }

    /**
     * Operator precedence makes the test ADD_BILLING_ADDRESS ||
     * (EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS && !mBillingAlreadyEditedPerSession). Those
     * cases use the address from the cart state and end the checkout on cancel. Otherwise the
     * current billing address is fetched from the server, and a failed fetch just updates.
     */
    private void editBillingAddress() {
        final Set<RecommendationType> recommendations = mModel.getCartState().getRecommendationTypes();
        if (recommendations.contains(RecommendationType.ADD_BILLING_ADDRESS)
            || recommendations.contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS)
               && !mBillingAlreadyEditedPerSession) {
            showBillingDialog(mModel.getCartState()
                                    .getAvailableBillingAddress() != null ? mModel.getCartState().getAvailableBillingAddress() : null, true);
        }
        else {
            mController.getCEWE()
                       .getModule(CWMXTCIService.class)
                       .getXTCI()
                       .getBillingAddressAsync()
                       .addCallback(new PostFutureCallback<Address>() {
                @Override
                protected void onCompleted(final Address address) {
                    showBillingDialog(address, false);
                }

                @Override
                protected void onFailed(final Throwable e) {
                    mExpressCheckout.update();
                }
            });
        }
    }

    /**
     * Opens the billing dialog unless an address dialog is already open. cancelable only decides
     * whether cancelling tells the listener to end the checkout, because the dialog itself is
     * always created as cancelable.
     */
    private void showBillingDialog(Address address, boolean cancelable) {
        if (mDialogShipping == null) {
            mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.BILLING_STARTED);
            mDialogShipping = DialogAddress.showBilling(mController, address, new DialogAddress.ListenerAddress() {

                @Override
                public void onDelete(Address address, Dialog dialog) {
                }

                @Override
                public void onCancel(Dialog dialog) {
                    if(cancelable) {
                        mListener.onCancelLogin();
                    }
                    mDialogShipping = null;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onAddressChanged(Long addressId) {
                    mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.BILLING_SUCCESSFULL);
                    ViewExpressCheckout.this.mExpressCheckout.update();
                    mDialogShipping = null;
                    // Saving once per session stops the unverified-billing recommendation from
                    // reopening this dialog.
                    mBillingAlreadyEditedPerSession = true;
                }
            }, true);
        }
    }

    /**
     * Like Runnable, but allows checked exceptions, so blocking calls such as Future.get can be
     * wrapped.
     */
    interface Retryable {
        void run() throws Exception;
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread. An InterruptedException
     * from the task itself retries at once. Any other exception shows an error dialog on the main
     * thread and waits for the user to retry or give up. Giving up reports onCritFail, and an
     * interrupt while waiting dismisses the dialog and stops.
     */
    private void doWithRetry(Retryable retryable) {
        while (true) {
            try {
                try {
                    retryable.run();
                    break;
                }
                catch (InterruptedException e) {
                    // retry...
                }
            }
            catch (Exception e) {
                final ConditionalBoolean cb = new ConditionalBoolean();
                final AtomicReference<Dialog> ref = new AtomicReference<Dialog>();
                main.run(() -> ref.set(Dlg.fixShowError(getContext(), DSErr.auto(e), () -> cb.set(true), aborted -> {
                    //if not already set, set it to false
                    if (!cb.isSet()) {
                        cb.set(false);
                    }
                }, Optional.none())));
                try {
                    //blocks on cb.get() until the dialog has set it to true (retry) or false (give up)
                    if (cb.get()) {
                        continue;
                    }
                    else {
                        final Throwable th = e;
                        main.run(() -> mExpressCheckout.onCritFail(th));
                        break;
                    }
                }
                catch (InterruptedException e1) {
                    if (ref.get() != null) {
                        ref.get().dismiss();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The worker thread of the latest editShipping call, kept so that a second call while it runs
     * starts nothing.
     */
    Thread mEditShipping;

    /**
     * synchronized together with the isAlive check means at most one shipping-address fetch runs
     * at a time. The address is read with a blocking get on the worker thread and the dialog is
     * shown on the main thread.
     */
    private synchronized void editShipping(final boolean cancelable, boolean goBackToLastDialog, final CartChanges changes) {
        if (mEditShipping == null || (mEditShipping != null && !mEditShipping.isAlive())) {
            mEditShipping = ThreadUtils.switchThread(mEditShipping,
                                                     () -> doWithRetry(() -> {
                                                         Address sa = mController.getCEWE()
                                                                                 .getModule(CWMXTCIService.class)
                                                                                 .getXTCI()
                                                                                 .getShippingAddressAsync()
                                                                                 .get();
                                                         main.run(() -> showShippingDialog(sa, cancelable, goBackToLastDialog, changes));
                                                     }));
        }
    }

    /**
     * isEdit is true when the cart already has a shipping address. The dialog is skipped if
     * another address dialog is open.
     */
    private void showShippingDialog(Address address, boolean cancelable, boolean goBackToLastDialog, CartChanges changes) {
        if (mDialogShipping == null) {
            boolean isEdit = mController.getCEWE()
                                        .getModule(CWMCart.class)
                                        .getProperties()
                                        .getShippingAddress() != null;
            mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.SHIPPING_STARTED);
            mDialogShipping = DialogAddress.showShipping(mController, changes, address, new DialogAddress.ListenerAddress() {
                @Override
                public void onDelete(Address address, Dialog dialog) {
                    mDialogShipping = null;
                    dialog.dismiss();
                    // Deleting the address also clears it from the cart properties, so the next
                    // update can raise its recommendation again.
                    mController.getCEWE().getModule(CWMCart.class).getProperties().setShippingAddress(null);
                    mExpressCheckout.update();
                }

                @Override
                public void onCancel(Dialog dialog) {
                    mDialogShipping = null;
                    if (goBackToLastDialog) {
                        // Cancelling an address step that was reached from delivery reopens the
                        // delivery dialog. Otherwise the dialog just closes and the cart is left
                        // unchanged.
                        editDeliveryMethod(changes);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onAddressChanged(Long addressId) {
                    onShippingAddressChanged(addressId, changes);
                }
            }, isEdit, cancelable);
        }
    }

    /**
     * Completes the shipping-address step. A null addressId (postcards only) still counts as done.
     * mDialogShipping is cleared, mDeliveryDialogStarted is set so a following payment dialog can
     * go back, the address goes into the cart through changes when present, and further
     * unverified-shipping prompts are suppressed.
     */
    private void onShippingAddressChanged(Long addressId, CartChanges changes){
        mDialogShipping = null;
        mDeliveryDialogStarted = true;
        mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.SHIPPING_SUCCESSFULL);
        if (changes != null) {
            changes.setAddress(addressId);
            changes.applyChanges();
        }

        mExpressCheckout.update();
        mShippingAlreadyEditedPerSession = true;
    }

    /**
     * Puts the overview and then the cart, with its centred buy button, in one vertical scroll
     * view filling the width.
     */
    private void setLayoutVertical(ModelExpressCheckout model, final boolean clearViews) {
        setOrientation(VERTICAL);

        if (clearViews) {
            mViewOverview = null;
            mViewCheckoutCart = null;
        }

        mCartScrollView = new ObservableScrollView(getContext());
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(VERTICAL);
        mCartScrollView.addView(ll);
        final ViewExpressCheckoutShoppingCart products = getViewCart(model, ViewTotalNTerms.BUY_BUTTON_ALIGNMENT.CENTER);
        View overview = getViewOverview(model);

        // Both children share one WRAP_CONTENT LayoutParams instance.
        LayoutParams lpOverview = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ll.addView(overview, lpOverview);

        ll.addView(products, lpOverview);
        // For example, with a viewport of 1000 px and the buy button's bottom at 1500: at scroll
        // offset 300, 1300 < 1500 shows the menu item, and at 600, 1600 ≥ 1500 hides it. Content
        // no taller than the viewport leaves it as it is.
        mCartScrollView.setScrollListener((scrollView, x, y, oldx, oldy) -> {
            int scrollViewHeight = mCartScrollView.getMeasuredHeight();
            if (mCartScrollView.getChildAt(0).getMeasuredHeight() > scrollViewHeight && mScrollDownItem != null) {
                if (scrollViewHeight + y < products.getBuyButtonBottom()) {
                    mScrollDownItem.setVisible(true);
                }
                else {
                    mScrollDownItem.setVisible(false);
                }
            }
        });
        addView(mCartScrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Posted so that it runs after layout, when the measured heights are known. It sets the
        // item's first visibility before any scroll event arrives.
        post(new Runnable() {
                        @Override
                        public void run() {
                            if(mCartScrollView.getChildCount() == 0){
                                return;
                            }
                            int scrollViewHeight = mCartScrollView.getMeasuredHeight();
                            if(mCartScrollView.getChildAt(0).getMeasuredHeight() > scrollViewHeight && mScrollDownItem != null) {
                                if (scrollViewHeight + mCartScrollView.getScrollY() < products.getBuyButtonBottom()) {
                                    mScrollDownItem.setVisible(true);
                                } else {
                                    mScrollDownItem.setVisible(false);
                                }
                            }
                        }
                    }
        );
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Places the scrolling overview on the left, a 1 dp grey separator, and the cart with its
     * right-aligned buy button in its own scroll view on the right. Width is split by weights:
     * 0.66 and 0.33 on tablets, 0.5 each otherwise.
     */
    private void setLayoutHorizontal(ModelExpressCheckout model, final boolean clearViews) {
        setOrientation(HORIZONTAL);

        if(clearViews) {
            mViewOverview = null;
            mViewCheckoutCart = null;
        }
        LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(VERTICAL);
        ll.addView(getViewOverview(model), lpWrap);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if(UIProperties.IsScreenTablet()) {

            lp.weight = 0.66f;
        }
        else {
            lp.weight = 0.5f;
        }
        ScrollView svOverview = new ScrollView(getContext());
        svOverview.addView(ll);
        addView(svOverview, lp);

        View separator = new View(getContext());
        separator.setBackgroundColor(0xaaaaaaaa);
        addView(separator, new LinearLayout.LayoutParams(UIProperties.dipToPix(1), LayoutParams.MATCH_PARENT));

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if(UIProperties.IsScreenTablet()) {
            lp.weight = 0.33f;
        }
        else {
            lp.weight = 0.5f;
        }

        // The scroll view takes the cart view directly, without the extra inner LinearLayout of
        // the vertical layout. getChildAt(0) in the listeners is therefore the cart itself.
        mCartScrollView = new ObservableScrollView(getContext());

        final ViewExpressCheckoutShoppingCart products = getViewCart(model, ViewTotalNTerms.BUY_BUTTON_ALIGNMENT.RIGHT);
        mCartScrollView.addView(products);
        mCartScrollView.setScrollListener((scrollView, x, y, oldx, oldy) -> {
            int scrollViewHeight = mCartScrollView.getMeasuredHeight();
            if (mCartScrollView.getChildAt(0).getMeasuredHeight() > scrollViewHeight && mScrollDownItem != null) {
                if (scrollViewHeight + y < products.getBuyButtonBottom()) {
                    mScrollDownItem.setVisible(true);
                }
                else {
                    mScrollDownItem.setVisible(false);
                }
            }
        });
        addView(mCartScrollView, lp);
        post(new Runnable() {
                 @Override
                 public void run() {
                     int scrollViewHeight = mCartScrollView.getMeasuredHeight();
                     if(mCartScrollView.getChildAt(0).getMeasuredHeight() > scrollViewHeight && mScrollDownItem != null) {
                         if (scrollViewHeight + mCartScrollView.getScrollY() < products.getBuyButtonBottom()) {
                             mScrollDownItem.setVisible(true);
                         } else {
                             mScrollDownItem.setVisible(false);
                         }
                     }
                 }
             }
        );
    }

    @Override
    public boolean readyToOrder() {
        return mModel != null && (mModel.getCartState().getRecommendations().size() == 0 || addressesAreNotVerifiedAndNotTrustedButRestIsOk()) && mModel.getModelCart() != null && mModel.getModelCart().getCalculatedCart() != null;
    }

    /**
     * Uses && before || precedence: true for exactly one recommendation that is an unverified
     * billing or shipping address, or for exactly two that are both. For example, {unverified
     * billing, SET_PAYMENT} has size 2 without both address types, so it gives false.
     */
    public boolean addressesAreNotVerifiedAndNotTrustedButRestIsOk() {
        return mModel != null && (mModel.getCartState().getRecommendations().size() == 1 &&
                (mModel.getCartState().getRecommendationTypes().contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) || mModel.getCartState().getRecommendationTypes().contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS)) ||
                mModel.getCartState().getRecommendations().size() == 2 &&
                        mModel.getCartState().getRecommendationTypes().contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) && mModel.getCartState().getRecommendationTypes().contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS));
    }

    public interface BuyListener {
        void onBuyNow(CartOrderpartsCalculations calculations);
    }

    /**
     * Set by the host through setOnBuyNowClickListener. When it is null, buy clicks are ignored.
     */
    private BuyListener mBuyListener;

    @Override
    public void onBuy() {
        // Passes the calculated cart of the current model, so a buy click is expected only after
        // readyToOrder has returned true.
        if(mBuyListener != null) {
            mBuyListener.onBuyNow(mModel.getModelCart().getCalculatedCart());
        }
    }

    public void setOnBuyNowClickListener(BuyListener buyListener) {
        mBuyListener = buyListener;
    }

    public void scrollDown() {
        if(mCartScrollView != null) {
            // Scrolls the cart scroll view to its end, where the buy button sits in both layouts.
            mCartScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    public void setScrollDownItem(MenuItem item) {
        mScrollDownItem = item;
    }

    public void setListener(ViewExpressCheckoutListener listener) {
        mListener = listener;
    }

    /**
     * The host may hide its wait indicator once the user has a billing address.
     */
    public boolean canHideWait() {
        return hasUserBillingAddress();
    }

    public void enableBtnBuy() {
        // Needs a cart view, so it must be called after setModel has built the layout.
        mViewCheckoutCart.enableBtnBuy();
    }

    /**
     * Forgets open dialogs when the screen pauses, so the guards don't block new delivery, address
     * or payment dialogs after resuming.
     */
    void onPause() {
        mDialogDelivery = null;
        mDialogShipping = null;
    }
}
