/*
 * Shows the confirmation screen after a purchase and decides where its next button leads. The
 * constructor builds the order view and then posts a runnable that sets the title and text and, on
 * forward arrival only, tracks usage, writes order information to projects and ends the XTCI
 * session. That runnable also checks in the background whether the key account is a cloud trading
 * partner; the result picks the button icon and sets mIsAdvertisingCMP. nextView reads that flag
 * and goes to the other-apps advertisement, the start screen, or UIS_Advertisement_CMP.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.graphics.Color;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cmp2.tradingPartners.CMPTradingPartner;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class UIS_OrderSuccess<UICtrl extends UIController<?>> extends AbsUIS_OrderSuccess
{
    /**
     * Written only by the trading-partner check's main-thread callback and read by nextView. The
     * button stays disabled until that callback runs, so a click always sees the final value.
     */
    private boolean mIsAdvertisingCMP                 = false;
    /**
     * Global static switch; while false, isAdvertisingCmp returns false for every key account.
     */
    public static  boolean ACTIVATE_CMP_ADVERTISEMENT = true;

    protected ViewOrderSuccess mViewOrderSuccess;
    private   ViewBottomActionBar mViewBottomActionBar;

    public UIS_OrderSuccess(UICtrl controller, String stateDescription, XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                            Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session, String orderIdStrings,
                            boolean isGoingBackward)
            throws SwitchingException
    {
        super(controller, stateDescription);

        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                .setActiveScreen(this.getClass().getSimpleName(), controller.getActivity());

        mViewOrderSuccess = new ViewOrderSuccess(controller);
        addView(mViewOrderSuccess);

        // Fires on every construction, including when the screen is rebuilt on the way back from
        // an advertisement.
        getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventXTCIOrderSuccess(purchaseResult);

        // init title, description and next button
        mController.post(new Runnable()
        {
            @Override
            public void run()
            {
                String title;
                String text;
                // Despite the name, this collects the content id of every order in the cart.
                List<String> videoProjectIds = new ArrayList<>();
                for ( Order order : getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders() )
                {

                    videoProjectIds.add(order.getContentId());
                }

                // Skipped on backward arrival, so returning from an advertisement screen does not
                // track usage or write order data a second time.
                if ( !isGoingBackward )
                {
                    trackH264Usage(videoProjectIds);
                    writeOrderInformationToProjects(orderInformationToProjectIdsMap);
                }

                // The plural form follows the purchase count. For example, 2 purchases select the
                // 'other' form, with 2 and the order id string as format arguments. Late payments
                // use the intake texts instead.
                if ( !purchaseResult.isLatePayment() )
                {
                    text = getContext().getResources()
                                       .getQuantityString(R.plurals.sc_completed_order_information_x,
                                                          purchaseResult.getPurchases().size(),
                                                          purchaseResult.getPurchases().size(),
                                                          orderIdStrings);
                    title = getContext().getResources().getString(R.string.sc_completed_order_confirmation);
                }
                else
                {
                    text = getContext().getResources()
                                       .getQuantityString(R.plurals.sc_intake_order_information_x,
                                                          purchaseResult.getPurchases().size(),
                                                          purchaseResult.getPurchases().size(),
                                                          orderIdStrings);
                    title = getContext().getResources().getString(R.string.sc_completed_order_intake);
                }

                initActionbar(title);

                // init description
                mViewOrderSuccess.setDescription(text);

                // Init next button
                Task.<Boolean> create(Exec.inBackground(), () -> {
                    // Reads the key account id from XTCI client data on a background thread,
                    // because isAdvertisingCmp fetches the trading-partner list.
                    int keyaccountId = getCEWE().getModule(CWMXTCIService.class).getXTCI().getClientData().getKeyaccountId();
                    return Result.ok(isAdvertisingCmp(keyaccountId, getController()));
                }).whenDone(Exec.inMain(), b -> {
                    // On failure the flag stays false and the default next icon remains, but the
                    // button is still enabled, so nextView then goes to start unless the
                    // other-apps advertisement is configured.
                    if ( b.isOk() )
                    {
                        if ( b.get() )
                        {
                            // advertising cmp
                            mIsAdvertisingCMP = true;
                            mViewBottomActionBar
                                    .setIconActionButtonWithTint(R.drawable.ic_navigate_next_white_48dp, R.color.text_on_cd_main);
                        }
                        else
                        {
                            mViewBottomActionBar.setIconActionButtonWithTint(R.drawable.icon_accept, R.color.text_on_cd_main);
                        }
                    }
                    mViewBottomActionBar.setActionButtonEnabled(true);

                    return Result.noValue();
                });

                if ( !isGoingBackward )
                {
                    // The session is disconnected in a fork only when a my-account link exists; an
                    // XTCIException is logged and otherwise ignored.
                    Forked.fork(() -> {
                        if ( AbsUIS.getMyAccountLink(getCEWE().getModule(CWMXTCIService.class).getXTCI()) != null )
                        {
                            try
                            {
                                getCEWE().getModule(CWMXTCIService.class).getXTCI().disconnect(null, SessionEndMode.NORMAL, null);
                            }
                            catch ( XTCIException e )
                            {
                                Log.d(getClass(), "Could not end session properly!");
                            }
                        }
                    });
                }
            }
        });

        // Created after the post above, so the posted runnable, which runs later, finds this bar
        // non-null.
        mViewBottomActionBar = new ViewBottomActionBar(mController);
        mViewBottomActionBar.setColorActionButton(R.color.cd_main, R.color.floating_button_disabled_color);
        mViewBottomActionBar.setColorBarBackground(R.color.transparent);
        mViewBottomActionBar.setText("");
        mViewBottomActionBar.setTextColor(Color.BLACK);
        mViewBottomActionBar.setOnClickActionButton(v -> nextView(purchaseResult, orderInformationToProjectIdsMap, session, orderIdStrings));
        mViewBottomActionBar.setIconActionButtonWithTint(R.drawable.ic_navigate_next_white_48dp, R.color.text_on_cd_main);
        // Stays disabled until the trading-partner check finishes, so nextView cannot run before
        // mIsAdvertisingCMP is decided.
        mViewBottomActionBar.setActionButtonEnabled(false);

        addView(mViewBottomActionBar);
        mViewBottomActionBar.show();
    }

    /**
     * Forward-arrival constructor: isGoingBackward is false, so the one-time order side effects
     * run.
     */
    public UIS_OrderSuccess(UICtrl controller, String stateDescription, XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                            Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session, String orderIdStrings)
            throws SwitchingException
    {
        this(controller, stateDescription, purchaseResult, orderInformationToProjectIdsMap, session, orderIdStrings, false);
    }

    /**
     * Clears and applies the action bar, then shows the chosen title and asks the layout to
     * respect the bar.
     */
    private void initActionbar(String title)
    {
        UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
        actionbarConfigurator.clear().apply();

        Log.w(getClass(), "Setting ActionBarCustomView from UIS_OrderSuccess! Title: " + title);
        actionbarConfigurator.setTitle(title);
        actionbarConfigurator.setRespectInLayout(true);
        actionbarConfigurator.apply();
    }

    /**
     * Returns true only if the switch is on, the DM customization is off, the partner list is
     * non-null and one partner id equals keyaccountId. For example, key account 5 with partner ids
     * [3, 5] gives true; a null list gives false.
     */
    public boolean isAdvertisingCmp(int keyaccountId, UIController uiCtrl)
    {
        if ( ACTIVATE_CMP_ADVERTISEMENT )
        {
            if ( !getController().getCEWE().getModule(CWMCustomization.class).isCustDm() )
            {
                List<CMPTradingPartner> tradingPartnersList = SourceCWCloud.getTradingPartnersList(uiCtrl);
                if ( tradingPartnersList == null )
                {
                    return false;
                }
                for ( CMPTradingPartner tradingPartner : tradingPartnersList )
                {
                    int id = tradingPartner.getId();
                    if ( id == keyaccountId )
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Removes the unconfirmed-orders token first. The resource flag for the other-apps
     * advertisement takes precedence over the cloud advertisement, and with neither, the screen
     * returns to start in the Backward direction.
     */
    private void nextView(XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                          Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session, String orderIdStrings)
    {
        UnconfirmedOrdersToken.removeUnconfirmed();

        if ( getContext().getResources().getBoolean(R.bool.uis_ordersuccess_show_photoworld_advertisement) )
        {
            setGoingForward(() -> new UIS_OtherAppsAdvertisement<>(getController(),
                                                                 "going to advertisement",
                                                                 purchaseResult,
                                                                 orderInformationToProjectIdsMap,
                                                                 session,
                                                                 orderIdStrings));
        }
        else if ( !mIsAdvertisingCMP )
        {
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
        }
        else
        {
            setGoingForward(() -> new UIS_Advertisement_CMP<>(getController(), "going to cmp advertisement", purchaseResult, orderInformationToProjectIdsMap,
                                                            session, orderIdStrings));
        }
    }

    /**
     * The order view fills the area; the bottom bar keeps its measured size at the bottom-left.
     * For example, with b = 1000 and a bar height of 120, the bar's top is at 880.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mViewOrderSuccess.layout(l, t, r, b);

        if ( mViewBottomActionBar != null )
        {
            // place the bottom action bar at the bottom left
            int vLeft = l;
            int vTop = b - mViewBottomActionBar.getMeasuredHeight();
            mViewBottomActionBar.layout(vLeft, vTop, vLeft + mViewBottomActionBar.getMeasuredWidth(), vTop + mViewBottomActionBar.getMeasuredHeight());
        }
    }

    /**
     * The bar is measured with AT_MOST specs built from the parent's sizes, so it may be smaller
     * than the screen but never larger.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mViewOrderSuccess.measure(widthMeasureSpec, heightMeasureSpec);

        if ( mViewBottomActionBar != null )
        {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            width = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            height = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
            mViewBottomActionBar.measure(width, height);
        }
    }

    /**
     * The back key is consumed with no action, so this screen can only be left through the next
     * button.
     */
    @Override
    public boolean dispatchBackButtonClick()
    {
        return true;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable next)
    {
        return false;
    }
}
