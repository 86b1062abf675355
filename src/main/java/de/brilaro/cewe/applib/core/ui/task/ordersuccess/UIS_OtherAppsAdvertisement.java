/*
 * Shows the post-order advertisement screen, fills in its content, and ends the XTCI session. The
 * constructor stores the purchase result, the project-id map, the session and the order ids. It
 * builds a ViewOtherAppsAdvertisement and a bottom bar. It hands a block to main.run that sets the
 * action bar title, the link, the header image and its padding, shows the bar and disconnects
 * XTCI. The up action and the back button use the stored data to rebuild UIS_OrderSuccess. The
 * bottom button switches to the start screen. Both switches use the Backward direction.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.graphics.Color;
import android.view.MenuItem;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.ViewSingleBigButtonBottomBar;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shown after a successful order: advertises other apps and ends the XTCI session.
 * The user can go back to UIS_OrderSuccess or return to the start screen.
 */

public class UIS_OtherAppsAdvertisement<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
    extends AbsUIS<UICtrl, Act> {
    private final XTCIFulfillmentProcessor.PurchaseResult mPurchaseResult;
    private final Map<DTOrderInformation.CWOrderInfomation, Set<String>> mOrderInformationToProjectIdsMap;
    private final String mSession;
    private final String mOrderIdStrings;
    /**
     * Content view that fills the whole state; onLayout gives it the full rectangle before placing
     * the bar on top.
     */
    private ViewOtherAppsAdvertisement mViewOrderSuccess;
    /**
     * Stays null until the constructor reaches its bottom-bar section, which is why onLayout and
     * onMeasure check it.
     */
    private ViewSingleBigButtonBottomBar mViewBottomActionBar;

    public UIS_OtherAppsAdvertisement(UICtrl controller, String stackName, XTCIFulfillmentProcessor.PurchaseResult result,
                                      Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session,
                                      String orderIds)
        throws SwitchingException {
        super(controller, stackName);

        // Registers this class's simple name as the active analytics screen before any view is
        // built.
        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());
        // Kept for switching back to UIS_OrderSuccess.
        mPurchaseResult = result;
        mOrderInformationToProjectIdsMap = orderInformationToProjectIdsMap;
        mSession = session;
        mOrderIdStrings = orderIds;

        setBackgroundColor(((WDYActivity) controller.getContext()).getResources().getColor(R.color.light_background), false);
        mViewOrderSuccess = new ViewOtherAppsAdvertisement(controller);
        addView(mViewOrderSuccess);

        // Reports the order-success event once per construction, using the purchase result passed
        // in.
        getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventXTCIOrderSuccess(result);

        // This block calls mViewBottomActionBar.show(), but that field is assigned only further
        // down in the constructor. The block must therefore not execute before that assignment.
        main.run(() -> {
            List<String> orderIds2 = new ArrayList<>();
            for (Order o : getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders()) {
                orderIds2.add(o.getContentId());
            }

            String headerText = getContext().getResources().getString(R.string.pure_photoworld_advertisement_header);
            String linkText = getContext().getResources().getString(R.string.pure_photoworld_advertisement_link_text, "");


            // The header string becomes the action bar title, and the up action is wired back to
            // UIS_OrderSuccess.
            initActionbar(headerText);
            mViewOrderSuccess.setLinkText(linkText);
            // setLinkClickListener removes the link movement method, so a tap anywhere on the link
            // view goes to AnalyticsAdjust.adjustOpenPlaystore instead of the URL spans.
            mViewOrderSuccess.setLinkClickListener((v) -> {
                AnalyticsAdjust.adjustOpenPlaystore(getContext());
            });
            mViewOrderSuccess.setHeaderImageForeground(R.drawable.uis_other_apps_advertisement_header_foreground);
            // The padding is one eighth of the header height on every side. For a controller
            // height of 1000, the header is 400, so the padding is 50 px.
            int padding = mViewOrderSuccess.getHeaderViewHeight() / 8;
            mViewOrderSuccess.setHeaderViewImageForegroundPadding(padding, padding, padding, padding);

            mViewBottomActionBar.show();

            // End the XTCI session.
            try {
                // A failed disconnect is only logged at debug level, and the screen stays usable.
                getCEWE().getModule(CWMXTCIService.class).getXTCI().disconnect(null, SessionEndMode.NORMAL, null);
            } catch (XTCIException e) {
                Log.d(getClass(), "Could not end session properly!");
            }
        });

        //bottom bar section

        if (!isOrientationLandscape()) {
            // In portrait the bar gets the default constructor. In landscape a quarter of the
            // controller width is passed in, e.g. 1600 gives 400.
            mViewBottomActionBar = new ViewSingleBigButtonBottomBar((UIController) mController);
        } else {
            mViewBottomActionBar = new ViewSingleBigButtonBottomBar((UIController) mController,
                ((UIController) mController).getWidth() / 4);
        }
        mViewBottomActionBar.setText(getRString(R.string.pure_back_to_start));
        mViewBottomActionBar.setBarBackgroundColor(Color.TRANSPARENT);
        // The single button leaves the order flow for the start screen.
        mViewBottomActionBar.setOnClickActionButton((v) -> {
            nextView();
        });
        addView(mViewBottomActionBar);
    }

    /**
     * Clears the configurator and applies it once. Then it sets the up action and the title and
     * applies again, so no earlier entries remain.
     */
    private void initActionbar(String text) {

        final UIController.CWActionbarConfigurator conf = getActionbarConfigurator();
        conf.clear().apply();
        conf.setHierarchyUpAction((MenuItem item) -> {
            goBackToOrderSuccess();
        });

        Log.w(this.getClass(), "Setting ActionBarCustomView from UIS_OtherAppsAdvertisement! Title: " + text);
        conf.setTitle(text);
        conf.apply();

    }

    /**
     * Passes the four stored constructor values back unchanged, so the success screen is rebuilt
     * with the same order data.
     */
    public void goBackToOrderSuccess() {
        ProjectSpecifics.switchToUISOrderSuccess(UIStates.UIDirection.Backward, getController(), "going back to UIS_OrderSuccess",
            mPurchaseResult, mOrderInformationToProjectIdsMap, mSession, mOrderIdStrings);
    }

    @Override
    public boolean dispatchBackButtonClick() {
        goBackToOrderSuccess();
        return true;
    }

    private void nextView() {
        ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        return false;
    }

    @Override
    public void onLayout(boolean b, int left, int top, int right, int bottom) {
        mViewOrderSuccess.layout(left, top, right, bottom);

        if (mViewBottomActionBar != null) {
            int y = bottom - mViewBottomActionBar.getMeasuredHeight();
            mViewBottomActionBar.layout(left, y, left + mViewBottomActionBar.getMeasuredWidth(),
                y + mViewBottomActionBar.getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewOrderSuccess.measure(widthMeasureSpec, heightMeasureSpec);

        if (mViewBottomActionBar != null) {
            mViewBottomActionBar.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
