// Stand-in for the payment provider's web form (billing services are not rebuilt): names the order and its amount, never pays.
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.app.Dialog;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.concurrent.SettableFuture;

/**
 * The payment provider's form for an order. The provider's web form can't be reached from this
 * app (no provider is connected), so the dialog only names the order and its amount and never
 * completes the payment: the user can only cancel it (back), which the order screen handles.
 */
public class DialogWebsiteFormPayment extends Dialog {
    private final SettableFuture<ProviderResponse> mFuture;

    public DialogWebsiteFormPayment(UIController controller, XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx,
                                    SettableFuture<ProviderResponse> future) {
        super(controller.getContext());
        mFuture = future;
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        TextView text = new TextView(getContext());
        int pad = UIProperties.dipToPix(20);
        text.setPadding(pad, pad, pad, pad);
        text.setText(ctx.getOrderId() + (ctx.getMoney() != null ? "\n" + ctx.getMoney() : ""));
        setContentView(text);
    }

    /**
     * @return the future that the provider's answer would complete (it stays open: unpaid)
     */
    public SettableFuture<ProviderResponse> getFuture() {
        return mFuture;
    }
}
