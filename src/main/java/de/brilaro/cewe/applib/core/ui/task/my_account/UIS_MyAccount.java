/*
 * Shows the account only after DialogLogin reports a login or a registration; cancelling or
 * logging out leaves the screen at once. showOverview builds the greeting above the list of pages
 * and clears mPage. showPage replaces the overview with one page view and stores it in mPage,
 * which is how the back button tells a page from the overview. The pages' callbacks hand the
 * switch back to this screen through main.run.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUISContent;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;

/**
 * The user's account: after the login, the greeting above the overview of the account's pages;
 * a page opens in place of the overview, and back (or the page's success) returns to it.
 */
public class UIS_MyAccount extends AbsUISContent<UIController<?>, WDYActivity> {
    private final XTCIService mXtci;
    /**
     * Non-null exactly while a page is showing, null on the overview.
     */
    private View mPage;

    public UIS_MyAccount(UIController<?> controller) throws SwitchingException {
        super(controller, UIS_MyAccount.class.getName());
        mXtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();
        setBackgroundColor(Color.WHITE, false);
        getActionbarConfigurator().clear().setTitle(R.string.nav_account)
                .enableSideMenu(getStandardSideMenu(true, null)).apply();
        // Content is set only from these callbacks, so until the dialog answers the screen shows
        // just its background and action bar.
        DialogLogin.show(controller, new DialogLogin.ListenerLogin() {
            @Override
            public void onCancel() {
                goBackToPriorUIState();
            }

            @Override
            public void onLoggedOut() {
                goBackToPriorUIState();
            }

            @Override
            public void onRegisteredAndLoggedIn() {
                showOverview();
            }

            @Override
            public void onLoggedIn() {
                showOverview();
            }
        });
    }

    private void showOverview() {
        // Cleared first, so back on the overview falls through to the default handling.
        mPage = null;
        LinearLayout overview = new LinearLayout(getContext());
        overview.setOrientation(LinearLayout.VERTICAL);
        overview.addView(new ViewMyAccountGreeting(mController, mXtci, this::goBackToPriorUIState));
        overview.addView(new ViewMyAccountOverview(mController, mXtci,
                        (parent, view, position, id) -> showPage(ViewMyAccount.DetailPage.values()[(int) id]), UIProperties.IsScreenTablet()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(overview);
    }

    private void showPage(ViewMyAccount.DetailPage page) {
        // Pages that finish a change return to the overview; deleting the account and logging out
        // leave the screen.
        Runnable toOverview = () -> main.run(this::showOverview);
        Runnable leave = () -> main.run(this::goBackToPriorUIState);
        switch (page) {
            case CHANGE_BILLING_ADDRESS:
                mPage = new ViewMyAccountChangeBilling(mController, mXtci, null, toOverview);
                break;
            case CHANGE_EMAIL:
                mPage = new ViewMyAccountChangeEmail(mController, mXtci, null, toOverview);
                break;
            case CHANGE_PASSWORD:
                mPage = new ViewMyAccountChangePassword(mController, mXtci, null, toOverview);
                break;
            case CHANGE_NEWSLETTER:
                mPage = new ViewMyAccountChangeNewsletter(mController, mXtci, null, toOverview);
                break;
            case CHANGE_LAST_STORE:
                mPage = new ViewMyAccountSelectFilial(mController, mXtci, toOverview, toOverview, toOverview);
                break;
            case DELETE_PAYMENT_DATA:
                // This page gets only the context and no callback, so only back leaves it.
                mPage = new ViewMyAccountDeletePaymentData(getContext());
                break;
            case DELETE_ACCOUNT:
                mPage = new ViewMyAccountDeleteAccount(mController, mXtci, null, leave);
                break;
            // LOGOUT, and any value without its own case, lands here.
            default:
                mPage = new ViewMyAccountLogout(mController, mXtci, null, leave);
                break;
        }
        setContentView(mPage);
    }

    @Override
    public boolean dispatchBackButtonClick() {
        if (mPage != null) {
            showOverview();
            return true;
        }
        return super.dispatchBackButtonClick();
    }
}
