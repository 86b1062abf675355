/*
 * Turns the payments into dialog entries by reading the order server's ordering details and the
 * user's defaulting flag, leaving out payment at store when asked. The constructor blocks while
 * reading and asks the error handler whether to try again. The latch lets other threads wait in
 * isLoaded until construction ends, whether it succeeded or not. After that, getCount, getItem and
 * getPreselected read the filled list.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ModelExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The payments of the payment dialog with their texts. It reads the payment names from the order
 * server when created, so it must be created off the main thread.
 */
public class AdapterPayment {

    public interface ErrorHandler {
        /**
         * True to try reading again, false to give up (the adapter then stays empty).
         */
        boolean retryOnError(Throwable t);
    }

    private final List<ModelExpressCheckout.ModelPayment> mItems = new ArrayList<>();
    /**
     * Counted down once, in the constructor's finally block, so waiters are released on success
     * and when reading is given up.
     */
    private final CountDownLatch mLoaded = new CountDownLatch(1);
    /**
     * Stays -1 when no kept payment equals the preselected one.
     */
    private int mPreselected = -1;

    public AdapterPayment(CWResources resources, UIController controller, CartState cartState, List<Payment> payments,
                          Payment preselected, boolean removePaymentAtStore, ErrorHandler errorHandler) {
        XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        try {
            while (true) {
                try {
                    OrderingDetailsResponse details = xtci.getOrderingDetails();
                    boolean defaulting = xtci.getUser().getContent().getDefaultingUser().isValue();
                    for (Payment payment : payments) {
                        if (removePaymentAtStore && payment.getMethod() == PaymentMethod.PAYMENT_AT_STORE) {
                            continue;
                        }
                        if (payment.equals(preselected)) {
                            // The index is taken before the add, so it is the position the entry
                            // gets; a payment skipped as payment at store can never become
                            // preselected.
                            mPreselected = mItems.size();
                        }
                        mItems.add(ModelExpressCheckout.ModelPayment.of(payment, details, defaulting));
                    }
                    break;
                } catch (Exception e) {
                    // A failed try may already have added entries; clearing them prevents
                    // duplicates on the next try and leaves the adapter empty when the handler
                    // gives up.
                    mItems.clear();
                    mPreselected = -1;
                    if (!errorHandler.retryOnError(e)) {
                        break;
                    }
                }
            }
        } finally {
            mLoaded.countDown();
        }
    }

    /**
     * Blocks until the payments are read.
     */
    public boolean isLoaded() throws InterruptedException {
        mLoaded.await();
        return true;
    }

    public int getCount() {
        return mItems.size();
    }

    public ModelExpressCheckout.ModelPayment getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The position of the preselected payment, or -1.
     */
    public int getPreselected() {
        return mPreselected;
    }

}
