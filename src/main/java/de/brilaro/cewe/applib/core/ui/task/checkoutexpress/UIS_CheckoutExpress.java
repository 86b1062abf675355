/*
 * Runs the express checkout screen as a UI state. It builds an ExpressCheckout model and its
 * parent view, then connects them through listeners: view callbacks handle buying, updating,
 * leaving the login and re-entering, and model callbacks drive the wait indicator, failures and
 * login prompts. Buying ends in orderNow, which reports each cart project to analytics and
 * switches forward to fulfillment. On a mobile connection it first measures the upload size and
 * may ask the user to confirm. The model is refreshed on each appear, after login and on retry,
 * and destroyed on release.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.UtilUpload;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import org.slf4j.LoggerFactory;

import std.Result;

/**
 * Generic over the controller and activity types so that re-entry can build a new instance with
 * the same type arguments from getController().
 */
public class UIS_CheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>> extends
        AbsUISCheckoutExpress<UICtrl, Act> {

    /**
     * Holds the waiting view and the checkout view; created once in the constructor and used by
     * every listener below.
     */
    private ViewExpressCheckoutParent mViewExpressCheckoutParent;
    /**
     * Checkout model created before the view, because the view's constructor takes it.
     */
    private ExpressCheckout mExpressCheckout;

    /**
     * outOfCheckoutDialog is passed to the parent view as its reenter flag; reenterExpressCheckout
     * builds the replacement state with true.
     */
    public UIS_CheckoutExpress(UICtrl controller, boolean outOfCheckoutDialog) throws SwitchingException {
        super(controller);

        // Reports the class's simple name as the active analytics screen for the controller's
        // activity.
        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                .setActiveScreen(getClass().getSimpleName(), controller.getActivity());

        UtilStartscreenNew.clearSavedStartScreenSelectionState(getContext());

        restoreActionBar();

        // The model must exist before the view is built and before its listener is set below,
        // since both use mExpressCheckout.
        mExpressCheckout = new ExpressCheckout(controller, getCEWE());
        mViewExpressCheckoutParent = new ViewExpressCheckoutParent(controller, mExpressCheckout, outOfCheckoutDialog);
        mViewExpressCheckoutParent.getViewExpressCheckout().setOnBuyNowClickListener(
                new ViewExpressCheckout.BuyListener() {
                    @Override
                    public void onBuyNow(final CartOrderpartsCalculations calculatedCart) {
                        // Only a mobile connection triggers the upload size check; any other
                        // connection orders at once.
                        if (UtilsAndroid.isConnectedMobile(mContext)) {
                            ((UIController) mController).getFutureManager()
                                    .prepare(mExpressCheckout.getMegaBytesToUpload(calculatedCart.getOriginalCart()))
                                    .setMessageObject(getRString(R.string.checkout_calculate_upload)).attach()
                                    .addCallback(
                                            new PostFutureCallback<UtilUpload.FileSizeUploadInfo>() {
                                                @Override
                                                protected void onCompleted(final UtilUpload.FileSizeUploadInfo uploadInfo) {

                                                    // A null result or a totalSize of 10 or less orders
                                                    // directly; for example 12 shows the warning dialog,
                                                    // while exactly 10 does not.
                                                    if (uploadInfo != null && uploadInfo.totalSize > 10f) {
                                                        String onlyWifiWarningString = getRString(
                                                                R.string.error_only_mobile);
                                                        Dlg
                                                                .buildMessage(getContext())
                                                                .setTitle(R.string.message_title_hint)
                                                                .setMessage(onlyWifiWarningString)
                                                                .addButton(R.string.dialog_result_btn,
                                                                        new OnClickListener() {
                                                                            @Override
                                                                            public void onClick(Dialog dlg) {
                                                                                dlg.dismiss();
                                                                                // Confirming continues with the same calculated cart
                                                                                // after closing the dialog.
                                                                                orderNow(calculatedCart);
                                                                            }
                                                                        })
                                                                .addButtonCancel(new OnClickListener() {
                                                                    @Override
                                                                    public void onClick(Dialog dlg) {
                                                                        // Cancelling skips the order and calls enableBtnBuy
                                                                        // so the user can press buy again.
                                                                        mViewExpressCheckoutParent.enableBtnBuy();
                                                                        dlg.dismiss();
                                                                    }
                                                                }).setCancelable(false).create().show();
                                                    } else {
                                                        orderNow(calculatedCart);
                                                    }
                                                }
                                            });
                        } else {
                            orderNow(calculatedCart);
                        }
                    }
                });

        mViewExpressCheckoutParent.getViewExpressCheckout().setListener(
                new ViewExpressCheckout.ViewExpressCheckoutListener() {
                    @Override
                    public void onActionBarNeedsReset() {
                        restoreActionBar();
                    }

                    @Override
                    public void onUpdate() {
                        mExpressCheckout.update();
                    }

                    @Override
                    public void onCancelLogin() {
                        dispatchBackButtonClick();
                    }

                    @Override
                    public void reenterExpressCheckout() {
                        // Re-entry replaces this state going forward with a fresh
                        // UIS_CheckoutExpress, built with outOfCheckoutDialog set to true.
                        setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
                            @Override
                            public AbsUserInterfaceState switchState() throws SwitchingException {
                                return new UIS_CheckoutExpress<UICtrl, Act>(getController(), true);
                            }
                        });
                    }
                }
        );

        mExpressCheckout.setExpressCheckoutListener(new ExpressCheckoutListener() {
            // Failure seen since the last background task started; null means none. It lets
            // onStopBackgroundTask leave the wait view alone after onFailed.
            private Throwable mLastFailure;

            @Override
            public void onCriticalFail(Throwable e) {
                // Logs the error and leaves this screen with no dialog.
                Log.e(getClass(), e);
                goBackToPriorUIState();
            }

            @Override
            public void onStartBackgroundTask() {
                // Each new background task clears the previous failure and shows the wait view.
                mLastFailure = null;
                mViewExpressCheckoutParent.showWait();
            }

            @Override
            public void onCheckoutChanged(ModelExpressCheckout modelExpressCheckout) {
                mViewExpressCheckoutParent.getViewExpressCheckout().setModel(modelExpressCheckout);
            }

            @Override
            public void onStopBackgroundTask() {
                // The wait view is hidden here only if no failure occurred during the task and the
                // checkout view reports it may be hidden.
                if (mLastFailure == null
                        && mViewExpressCheckoutParent.getViewExpressCheckout().canHideWait()) {
                    mViewExpressCheckoutParent.hideWait();
                }
            }

            @Override
            public void onFailed(Throwable failure) {
                // Stored before the dialog so that a later onStopBackgroundTask sees the failure
                // and does not hide the wait view again.
                mLastFailure = failure;
                mViewExpressCheckoutParent.hideWait();
                LoggerFactory.getLogger(getClass()).error("failed in expresscheckout", failure);
                // The error dialog gets two actions: the first retries by updating the model, and
                // the second leaves the screen.
                DefaultFutureManager.showExceptionDialog(getController(), failure, new Runnable() {
                    @Override
                    public void run() {
                        mExpressCheckout.update();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        goBackToPriorUIState();
                    }
                }, null);
            }

            @Override
            public void onNeedLogin(final Runnable onFinish) {
                DialogLogin.show((UIController) mController, new DialogLogin.ListenerLogin() {

                    @Override
                    public void onCancel() {
                        dispatchBackButtonClick();
                    }

                    @Override
                    public void onLoggedIn() {
                        if (onFinish != null) {
                            onFinish.run();
                        }
                        // Counts a successful login, then reloads the checkout with the now
                        // logged-in account.
                        getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                                .eventOrder(OrderAction.LOGIN_SUCCESSFUL);
                        mExpressCheckout.update();
                    }

                    @Override
                    public void onLoggedOut() {
                        if (onFinish != null) {
                            onFinish.run();
                        }
                        // Logging out from the dialog leaves the screen the same way as pressing
                        // back.
                        dispatchBackButtonClick();
                    }

                    @Override
                    public void onRegisteredAndLoggedIn() {
                        if (onFinish != null) {
                            onFinish.run();
                        }
                        mExpressCheckout.update();
                    }
                });

                // LOGIN_STARTED is sent right after the dialog is shown, not when it closes.
                getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                        .eventOrder(OrderAction.LOGIN_STARTED);
            }
        });

        // The parent view becomes the content only after all listeners are wired.
        setContentView(mViewExpressCheckoutParent);

        // Track event "Express Checkout started"
        getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                .eventOrder(OrderAction.STARTED);
    }

    /**
     * Rebuilds the action bar from scratch: an up action titled nav_checkout, a next-arrow menu
     * item that scrolls the checkout down, and a menu creation hook that hands that item to the
     * view. Called from the constructor and whenever the view asks for a reset.
     */
    private void restoreActionBar() {
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_CheckoutExpress! (Title: " + getRString(R.string
                .nav_checkout) + ")");

        // Clearing and applying first removes items left by an earlier configuration before the
        // new ones are added.
        getActionbarConfigurator()
                .clear()
                .apply();

        getActionbarConfigurator()
                .setHierarchyUpAction(R.string.nav_checkout, new StandardActionbarConfigurator.OnMenuItemClicked() {
                    @Override
                    public void onMenuItemClicked(MenuItem menuItem) {
                        goBackUpAction();
                    }
                })
                .setActionbarMenu(R.menu.main_activity_actions_next_arrow)
                .addAction(R.id.action_next_arrow, new StandardActionbarConfigurator.OnMenuItemClicked() {
                    @Override
                    public void onMenuItemClicked(MenuItem menuItem) {
                        mViewExpressCheckoutParent.scrollDown();
                    }
                })
                .apply();

        // The arrow MenuItem exists only once the options menu is created, so it is passed to the
        // view from this hook.
        getActionbarConfigurator().setListenerOnCreateOptionsMenu(
                new StandardActionbarConfigurator.ListenerOnCreateOptionsMenu() {
                    @Override
                    public void onCreateOptionsMenu(Menu menu) {
                        MenuItem menuItem = menu.findItem(R.id.action_next_arrow);
                        mViewExpressCheckoutParent.setScrollDownArrow(menuItem);
                    }
                });
    }

    /**
     * Reports each order's project to analytics, then shows the wait view and switches forward to
     * fulfillment with the whole calculated cart. A project that fails to load is skipped
     * silently, and the switch still happens.
     */
    private void orderNow(CartOrderpartsCalculations calculatedCart) {
        for (Order order : calculatedCart.getOriginalCart().getOrders()) {
            // The order's content id is used as the project id for loading from the workspace.
            String projectId = order.getContentId();
            ((UIController) mController).getWorkspace().load(projectId)
                    .ifOk(project -> {
                        ((UIController) mController).getCEWE().getModule(CWMAnalytics.class)
                                .getAnalytics()
                                .eventOrderProject(
                                        ((UIController<?>) mController).getCEWE()
                                                .getModule(CWMResources.class)
                                                .getFactory(), project);
                        // The lambda returns Result.none() because it only triggers the analytics
                        // event and carries no value.
                        return Result.none();
                    });
        }

        mViewExpressCheckoutParent.showWait();
        ProjectSpecifics.switchToUISFulfillment(UIStates.UIDirection.Forward, getController(),
                "Coming from CheckoutExpress", calculatedCart);
    }

    /**
     * Each time the state appears, the model is refreshed, so returning from another state reloads
     * the checkout.
     */
    @Override
    protected void onAppear() {
        super.onAppear();
        mExpressCheckout.update();
    }

    @Override
    protected void release() {
        // Destroys the model before the base release runs.
        mExpressCheckout.destroy();
        super.release();
    }

    /**
     * Returns false and does no work for a prior state change.
     */
    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        // nothing to do
        return false;
    }

    @Override
    public void activityOnPause() {
        super.activityOnPause();

        // Pauses the checkout view when the activity pauses; the null check guards the field
        // before it is set.
        if (mViewExpressCheckoutParent != null) {
            mViewExpressCheckoutParent.onPause();
        }
    }

    @Override
    public String getName() {
        return "ExpressCheckout";
    }
}
