/*
 * Builds the checkout screen's model off the main thread and reports it to one listener. update
 * submits buildModel to GCD. buildModel connects to the order server and checks the login, reads
 * the cart settings, then checks each order's project type, the billing address, delivery, store
 * and payments, collecting what is still missing as recommendations. It then prices the cart and
 * packs everything into a ModelExpressCheckout. The callback delivers the result, with null
 * meaning nobody is logged in, and failures also go to the listener. A volatile destroyed flag set
 * by destroy silences all later callbacks, while the static last-used settings are shared by all
 * instances.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderPart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.UtilCalculation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.UtilUpload;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.UtilCartModel;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.XTCICartManager;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.datasource.DTO;

/**
 * The work behind the checkout screen: on each update it reads the cart and its settings, asks the
 * order server what is offered and what the order costs, works out what the user still has to do
 * (recommendations) and hands a fresh ModelExpressCheckout to the listener.
 */
public class ExpressCheckout {

    /**
     * The settings of the last checkout that needed nothing more; restored on the next first start.
     */
    private static ModelExpressCheckout.LastUsed sLastUsed;

    private final UIController mController;
    private final CFWModuleManager mCewe;
    /**
     * Each callback reads this once into a local, since destroy may null it in the meantime.
     */
    private ExpressCheckoutListener mListener;
    /**
     * Volatile so that a destroy on one thread is seen by callbacks running on another; once true
     * it is never reset.
     */
    private volatile boolean mDestroyed;

    public ExpressCheckout(UIController controller, CFWModuleManager cewe) {
        mController = controller;
        mCewe = cewe;
    }

    public void setExpressCheckoutListener(ExpressCheckoutListener listener) {
        mListener = listener;
    }

    /**
     * Builds a new model in the background. The listener hears the start and the stop of the
     * work, and in between the new model or the failure; all on the main thread.
     */
    public void update() {
        // After destroy nothing starts, not even the start notice.
        if (mDestroyed) {
            return;
        }
        if (mListener != null) {
            // The start notice comes synchronously, before the work is submitted, so the listener
            // can show its wait state at once.
            mListener.onStartBackgroundTask();
        }
        // Both callbacks check mDestroyed and the listener again, because the screen may have gone
        // away while the build ran.
        GCD.submit("express-checkout-update", this::buildModel).addCallback(new PostFutureCallback<ModelExpressCheckout>() {
            @Override
            protected void onCompleted(ModelExpressCheckout model) {
                ExpressCheckoutListener listener = mListener;
                if (mDestroyed || listener == null) {
                    return;
                }
                if (model == null) {
                    // the wait stays until the login brings the first model, which the view needs to
                    // decide on hiding it
                    listener.onNeedLogin(null);
                } else {
                    // Model first, then stop, so the wait state ends only after the new content is
                    // in place.
                    listener.onCheckoutChanged(model);
                    listener.onStopBackgroundTask();
                }
            }

            @Override
            protected void onFailed(Throwable t) {
                ExpressCheckoutListener listener = mListener;
                if (mDestroyed || listener == null) {
                    return;
                }
                // The failure is reported before the stop notice, in the same order as the success
                // path.
                listener.onFailed(t);
                listener.onStopBackgroundTask();
            }
        });
    }

    public boolean isLoggedIn() {
        // Asks the order server module directly on the calling thread, without waiting for a
        // build.
        return getXTCI().isLoggedIn();
    }

    /**
     * Megabytes of project data that ordering the cart sends.
     */
    public ListenableFuture<UtilUpload.FileSizeUploadInfo> getMegaBytesToUpload(final Cart cart) {
        // Runs on GCD; the size is worked out from the workspace's projects for the given cart.
        return GCD.submit("upload-size", () -> UtilUpload.getFileSizeToUpload(mController.getWorkspace(), cart));
    }

    public void onCritFail(Throwable t) {
        // Forwards on the calling thread, and only while not destroyed and a listener is set.
        if (!mDestroyed && mListener != null) {
            mListener.onCriticalFail(t);
        }
    }

    public void destroy() {
        // There is no way back: afterwards update does nothing and pending callbacks are dropped.
        mDestroyed = true;
        mListener = null;
    }

    private XTCIService getXTCI() {
        return mCewe.getModule(CWMXTCIService.class).getXTCI();
    }

    /**
     * Null when nobody is logged in.
     */
    private ModelExpressCheckout buildModel() throws Exception {
        XTCIService xtci = getXTCI();
        // Connects on demand; a failing connect throws and reaches the listener through onFailed.
        if (!xtci.isConnected()) {
            xtci.connect();
        }
        if (!xtci.isLoggedIn()) {
            // Null tells the callback to ask for a login; nothing else is read.
            return null;
        }
        CWMCart cartModule = mCewe.getModule(CWMCart.class);
        CEWECartProperties settings = cartModule.getProperties();
        // The input source is filled from the server's client data only when none is set; an
        // existing value is kept.
        if (settings.getInputSource() == null) {
            settings.setInputSource(xtci.getClientData().getInputSource());
        }
        Cart cart = cartModule.getCartmanager().getCart();
        CWWorkspace workspace = mController.getWorkspace();
        CWResources resources = mCewe.getModule(CWMResources.class).getFactory();
        OrderingDetailsResponse details = xtci.getOrderingDetails();
        // Whether the user counts as defaulting later decides which payments stay selectable.
        boolean defaultingUser = xtci.getUser().getContent().getDefaultingUser().isValue();

        // The LinkedHashSet keeps recommendations in the order they are found (orders, billing,
        // delivery, store, payment, calculation) and drops ones equal under Recommendation's
        // equals.
        Set<Recommendation> recommendations = new LinkedHashSet<>();
        Map<Long, List<OrderPart>> orders = readOrders(workspace, cart, recommendations);

        // Blocks this background thread until the server answers.
        Address billing = xtci.getBillingAddressAsync().get();
        Address availableBilling = null;
        // Example: server address id 42 with the settings holding 17, or nothing, gives
        // SET_BILLING_ADDRESS and offers address 42 as availableBilling. With the settings holding
        // 42, nothing is recommended.
        if (billing == null) {
            recommendations.add(new Recommendation(RecommendationType.ADD_BILLING_ADDRESS));
        } else if (!Long.valueOf(billing.getId()).equals(settings.getBillingAddress())) {
            // the user's billing address is not yet the one of the order
            availableBilling = billing;
            recommendations.add(new Recommendation(RecommendationType.SET_BILLING_ADDRESS));
        }

        // Without a delivery type, no store or payment checks run and payments stays empty.
        DeliveryType delivery = settings.getDeliveryType();
        Set<Payment> payments = new LinkedHashSet<>();
        if (delivery == null) {
            recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY));
        } else {
            // Both store delivery types need a store location; any other type must have none, so a
            // leftover id is to be removed.
            boolean store = delivery == DeliveryType.POINT_OF_SALES || delivery == DeliveryType.ON_SITE;
            if (store && settings.getPointOfSalesLocationId() == null) {
                recommendations.add(new Recommendation(RecommendationType.SET_POINT_OF_SALES_LOCATION));
            } else if (!store && settings.getPointOfSalesLocationId() != null) {
                recommendations.add(new Recommendation(RecommendationType.REMOVE_POINT_OF_SALES_LOCATION));
            }
            // Only payments the server allows for this cart go in; the online transfer method is
            // left null here.
            for (XTCICartManager.Payment p : XTCICartManager.getAllowedPayments(xtci, cart, workspace)) {
                payments.add(new Payment(p.getMethod(), p.getCreditCard(), null));
            }
            // CartState adds the payment recommendations, working from the settings and this set.
            CartState.addPaymentRecommendations(settings, payments, recommendations);
        }

        ModelCart modelCart = null;
        // The cart is priced only when there is a delivery type and at least one order; otherwise
        // modelCart stays null and no shipping methods are offered.
        if (delivery != null && !cart.getOrders().isEmpty()) {
            // The calculation also receives the recommendation set, so pricing can add to it.
            CartOrderpartsCalculations calculation = UtilCalculation.createCartWithCalculation(resources, workspace,
                    cart, xtci, false, recommendations);
            modelCart = UtilCartModel.createModel(mController.getContext(), resources, workspace, calculation,
                    xtci.getUser(), true);
        }

        // A missing cart model and a missing shipping method list both become an empty set, so
        // CartState is never handed null here.
        CartState state = new CartState(settings, payments,
                modelCart == null ? Collections.emptySet() : modelCart.getAllowedShippingMethods() == null
                        ? Collections.emptySet() : modelCart.getAllowedShippingMethods(),
                availableBilling, recommendations, orders);

        // Only a build with nothing left to do stores its settings as last used; that static value
        // outlives this instance.
        if (recommendations.isEmpty()) {
            sLastUsed = ModelExpressCheckout.LastUsed.of(settings);
        }
        // Before any complete build has happened, the current settings serve as last used.
        ModelExpressCheckout.LastUsed lastUsed = sLastUsed != null ? sLastUsed : ModelExpressCheckout.LastUsed.of(settings);

        ModelExpressCheckout.ModelPayment payment = null;
        // With no payment method set, the model has no payment.
        if (settings.getPaymentMethod() != null) {
            payment = ModelExpressCheckout.ModelPayment.of(new Payment(settings.getPaymentMethod(),
                    settings.getCreditCardType(), settings.getOnlineTransferMethod()), details, defaultingUser);
        }

        // The pickup point location carries the settings' pickup point id as its text, while the
        // store is resolved to an address text; the loyalty program is always null here.
        return new ModelExpressCheckout(state, modelCart, lastUsed,
                new ModelExpressCheckout.Login(xtci.getLoginName(), xtci.getClientData().getClientName()),
                billing == null ? null : new ModelAddress(billing),
                settings.getShippingAddress() == null ? null : new ModelAddress(settings.getShippingAddress()),
                new ModelExpressCheckout.ModelLocation(settings.getShipmentMethodPickupPointId()),
                new ModelExpressCheckout.ModelLocation(storeText(xtci, settings.getPointOfSalesLocationId())),
                payment, null);
    }

    /**
     * The parts of each order by their product type. An order whose project can no longer be read
     * is to be removed from the cart.
     */
    private static Map<Long, List<OrderPart>> readOrders(CWWorkspace workspace, Cart cart,
                                                         Set<Recommendation> recommendations) {
        // The LinkedHashMap keeps the orders in the cart's order.
        Map<Long, List<OrderPart>> orders = new LinkedHashMap<>();
        for (Order order : cart.getOrders()) {
            // Starts as DAMAGED and stays so unless the project's type can be read and the result
            // is ok.
            ProjectType type = ProjectType.DAMAGED;
            try {
                DTO dto = UtilCartModel.getDTOForProject(workspace, order.getContentId());
                // A missing DTO, a failed type result or a RuntimeException all leave the order
                // DAMAGED.
                Result<String, ?> projectType = dto == null ? null : dto.get(DTProjectType.class);
                if (projectType != null && projectType.isOk()) {
                    type = ProjectType.fromId(projectType.get());
                }
            } catch (RuntimeException e) {
                // stays DAMAGED
            }
            if (type == ProjectType.DAMAGED) {
                // Each unreadable order gets its own removal recommendation, keyed by its order
                // id.
                recommendations.add(new OrderRecommendation(RecommendationType.REMOVE_ARTICLE, order.getId()));
            }
            List<OrderPart> parts = new ArrayList<>();
            // Each order maps to a list holding one part: its content id with the type found.
            parts.add(new OrderPart(order.getContentId(), type));
            orders.put(order.getId(), parts);
        }
        return orders;
    }

    /**
     * The store of the cart as text, when it is the user's last store; else null.
     */
    private static String storeText(XTCIService xtci, Integer locationId) throws Exception {
        // With no store chosen there is no text, and the server is not asked.
        if (locationId == null) {
            return null;
        }
        StoreLocation store = xtci.getLastStoreAsync().get();
        // Only the user's last store can be shown. A chosen store with another id gives null, so
        // the screen has no text for it.
        if (store == null || store.getLocId() == null || store.getLocId().getValue() != locationId) {
            return null;
        }
        // Lines are the name, the street, then zip and city together; absent parts are skipped,
        // and zip and city appear only if both exist. Example: a store with only a name and a city
        // gives just the name, since trim drops the trailing newline.
        StringBuilder sb = new StringBuilder();
        if (store.getName() != null) {
            sb.append(store.getName().getValue()).append('\n');
        }
        if (store.getStreet() != null) {
            sb.append(store.getStreet().getValue()).append('\n');
        }
        if (store.getZip() != null && store.getCity() != null) {
            sb.append(store.getZip().getValue()).append(' ').append(store.getCity().getValue());
        }
        return sb.toString().trim();
    }
}
