package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.enums.SessionEndReason;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the order processor asks of and tells the screen that shows an order being placed. The
 * screen registers itself on the standard message bus under
 * {@link XTCIFulfillmentProcessor#MBUS_FULFILLMENT_FRONTEND_SERVICE}.
 */
public interface XTCIFulfillmentFrontendService {
	void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress);

	/**
	 * @param orderInformation the orders placed, with the projects each holds
	 */
	void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result,
			Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformation, String notificationId);

	void onPurchaseCanceled(String purchaseId, boolean isCanceled, Throwable unknownException);

	/**
	 * Shows the payment form and waits for the provider's answer (null if the user cancelled).
	 */
	ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx);

	void notifyOrders(List<String> orderIdList);

	void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress progress);

	void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress progress);

	/**
	 * From now on the order cannot be cancelled any more.
	 */
	void signalCancellationNoLongerPossible();

	SessionEndReason getSessionEndReason();

	/**
	 * The server saw the order before; whether to place it again anyway.
	 */
	boolean disableDuplicateCheck(Throwable cause);

	/**
	 * A step failed in a way that may pass on a second try; whether to try again.
	 */
	boolean retryAgain(Throwable cause);
}
