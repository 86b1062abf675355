/*
 * Stacks a WaitingView and a ViewExpressCheckout in one FrameLayout. Wait calls go to the waiting
 * view, and scrolling, menu item, buy button and pause calls go to the checkout view. Starts with
 * the wait hidden.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.view.MenuItem;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.cewe.applib.core.ui.UIController;

public class ViewExpressCheckoutParent extends FrameLayout {

    private ViewExpressCheckout mViewExpressCheckout;
    /**
     * Created at field initialization using the FrameLayout's context, which the super constructor
     * has already set.
     */
    private WaitingView mWaitingView = new WaitingView(getContext());

    public ViewExpressCheckoutParent(UIController uiContext, ExpressCheckout expressCheckout,
                                     boolean reenter) {
        super(uiContext.getContext());
        // Added first, so it is the lower child; the checkout view added next is drawn above it.
        addView(mWaitingView);
        mViewExpressCheckout = new ViewExpressCheckout(uiContext, expressCheckout, reenter);
        addView(mViewExpressCheckout);
        // The wait view starts hidden until a background task shows it.
        hideWait();
    }

    public ViewExpressCheckout getViewExpressCheckout() {
        return mViewExpressCheckout;
    }

    protected void showWait() {
        mWaitingView.showWait();
    }

    protected void hideWait() {
        mWaitingView.hideWait();
    }

    public void scrollDown() {
        mViewExpressCheckout.scrollDown();
    }


    public void setScrollDownArrow(MenuItem menuItem) {
        mViewExpressCheckout.setScrollDownItem(menuItem);
    }

    public void enableBtnBuy() {
        mViewExpressCheckout.enableBtnBuy();
    }

    public void onPause() {
        // The checkout view's pause handling runs only when that view exists.
        if (mViewExpressCheckout != null) {
            mViewExpressCheckout.onPause();
        }
    }
}
