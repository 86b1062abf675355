/*
 * Maps network error callbacks onto analytics issue events, with one IssueAction for each kind of
 * failure. The analytics instance is resolved once in the constructor from the CWMAnalytics
 * module, and every later callback reuses it.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.IInternetErrorCallback;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * Implementation that logs the types of occured errors with the analytics module.
 */
public class CWInternetErrorCallback implements IInternetErrorCallback {

    private AbsAnalyticsCewe mAnalytics;

    /**
     * Needs a UIController whose CEWE object provides the CWMAnalytics module; the lookup chain is
     * dereferenced directly.
     */
    public CWInternetErrorCallback(UIController uiController) {
        mAnalytics = uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
    }

    @Override
    public void onFlightModeError() {
        mAnalytics.eventIssue(IssueAction.NETWORK_FLIGHTMODE);
    }

    @Override
    public void onNetworkError() {
        mAnalytics.eventIssue(IssueAction.NETWORK_NONETWORK);
    }

    @Override
    public void onInternetError() {
        mAnalytics.eventIssue(IssueAction.NETWORK_NOINTERNET);
    }

    @Override
    public void onServiceError(String service) {
        // Both a null service and any unmatched name report NETWORK_UNKNOWNSERVICE. The null check
        // comes first because a switch on a null String throws NullPointerException.
        if(service == null)
        {
            mAnalytics.eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
        } else
        {
            // Keys are matched exactly and case-sensitively, so "Dropbox" falls to the default
            // branch and is reported as an unknown service.
            switch (service)
            {
                case "picasa":
                    mAnalytics.eventIssue(IssueAction.NETWORK_PICASA);
                    break;
                case "dropbox":
                    mAnalytics.eventIssue(IssueAction.NETWORK_DROPBOX);
                    break;
                case "acd":
                    mAnalytics.eventIssue(IssueAction.NETWORK_AMAZON);
                    break;
                case "cwcloud":
                    mAnalytics.eventIssue(IssueAction.NETWORK_CMP);
                    break;
                default:
                    mAnalytics.eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
            }
        }
    }

    @Override
    public void onUnspecificError() {
        // An unspecific error is reported as NETWORK_NOISSUE, not as an unknown service.
        mAnalytics.eventIssue(IssueAction.NETWORK_NOISSUE);
    }
}
