package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

/**
 * What the checkout screen hears from the ExpressCheckout while it works in the background.
 */
public interface ExpressCheckoutListener {

    void onCriticalFail(Throwable e);

    void onStartBackgroundTask();

    void onCheckoutChanged(ModelExpressCheckout modelExpressCheckout);

    void onStopBackgroundTask();

    void onFailed(Throwable failure);

    /**
     * The user must log in first; onFinish runs once the login dialog is done.
     */
    void onNeedLogin(Runnable onFinish);
}
