/*
 * Checks whether the ServiceApiResource credentials let SourceCWCloud log in: it logs out any
 * earlier session, logs in, logs out again, and reports OK only when the login succeeded. Each
 * step is awaited, so check() blocks the caller and has to run off the main thread. Any failed
 * login, or a null resource, gives PROBLEM; this check never returns WARNING or FATAL. The
 * description lists the same fields as ConstraintServiceACD, but only the API key line is
 * coloured.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.abstractions.dao.DTMimeType;

class ConstraintServiceCMP implements CheckConstraint{

    private UIController mController;
    private ServiceApiResource mServiceApiResources;
    private Optional<Integer> mKeyaccount;
    private Optional<Integer> mClientId;

    ConstraintServiceCMP(ServiceApiResource serviceApiResources, UIController controler, Optional<Integer> keyaccount, Optional<Integer> clientId){
        mServiceApiResources = serviceApiResources;
        mController = controler;
        mKeyaccount = keyaccount;
        mClientId = clientId;
    }

    @Override
    public CheckResult check() {
        // No source is built and no login is tried without resources.
        if (mServiceApiResources == null)
            return CheckResult.PROBLEM;

        final SourceCWCloud source = new SourceCWCloud(mController.getContext(), mServiceApiResources);
        source.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
        // The source is switched into debug mode for this test login.
        source.setIsDebug(true);
        // Logout uses the controller from UIController.getInstance, while login uses the stored
        // mController; both come from the same context.
        UIController controller = UIController.getInstance(mController.getContext());
        // The logout's result is not checked; a failed logout does not stop the login attempt.
        source.logout(controller).await();   //Alten Zustand beseitigen, damit nur der aktuelle Keyaccount getestet wird
        final Result<None, AsyncErr> nestedResult = source.login(mController).await();

        // This runs whatever the login's outcome, and before that outcome is read, so no session
        // is left behind either way.
        source.logout(controller).await(); //Evtl. ausgehandelte Einstellungen wieder löschen
        // Any error from login, whatever its kind, maps to PROBLEM.
        if (nestedResult.isOk())
            return CheckResult.OK;
        else
            return CheckResult.PROBLEM;
    }

    @Override
    public SpannableStringBuilder getDescription() {
        return enrichInfoWithApiData("CEWE MYPHOTOS-Token für Keyaccount ("+ (mKeyaccount.isPresent() ? mKeyaccount.get().toString() : "App-Default-Keyaccount")
                +") \nund ClientId ("+ (mClientId.isPresent() ? mClientId.get().toString() : "App-Default-ClientId")+") funktioniert");
    }


    /**
     * Unlike ConstraintServiceACD, only the API key line is coloured, green when set and red when
     * missing. Secret, special URI, API URL and login URL are appended uncoloured and only when
     * set, so a missing one leaves no line at all.
     */
    private SpannableStringBuilder enrichInfoWithApiData(String title){
        SpannableStringBuilder description = new SpannableStringBuilder();
        description.append(title);
        if (mServiceApiResources != null) {
            if (mServiceApiResources.getApiKey() != null) {
                SpannableString span1 = new SpannableString("\n- Api-Key: " + OAuthUtils.decrypt(mServiceApiResources.getApiKey()));
                span1.setSpan(new ForegroundColorSpan(Color.rgb(0,100,0)), 0, span1.length(), 0);
                description.append(span1);
            } else {
                SpannableString span1 = new SpannableString("\n- Api-Key: fehlt!");
                span1.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, span1.length(), 0);
                description.append(span1);
            }

            if (mServiceApiResources.getApiSecret() != null) {
                // The secret is shown decrypted, next to the decrypted key above.
                SpannableString span1 = new SpannableString("\n- Api-Secret: " + OAuthUtils.decrypt(mServiceApiResources.getApiSecret()));
                description.append(span1);
            }

            if (mServiceApiResources.getSpecialUri() != null){
                SpannableString span1 = new SpannableString("\n- Special-Uri: " + mServiceApiResources.getSpecialUri());
                description.append(span1);
            }

            if (mServiceApiResources.getApiUrl() != null){
                SpannableString span1 = new SpannableString("\n- Api-Uri: " + mServiceApiResources.getApiUrl());
                description.append(span1);
            }


            if (mServiceApiResources.getLoginUrl() != null){
                SpannableString span1 = new SpannableString("\n- Login-Uri: " + mServiceApiResources.getLoginUrl());
                description.append(span1);
            }
        }
        else{
            SpannableString span1 = new SpannableString("\n- Keine Daten bei XTCI hinterlegt");
            span1.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, span1.length(), 0);
            description.append(span1);
        }
        return description;
    }

    @Override
    public String getTitle() {
        return null; // Not in use
    }
}
