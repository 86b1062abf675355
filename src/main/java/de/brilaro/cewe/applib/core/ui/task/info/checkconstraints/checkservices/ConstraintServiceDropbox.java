/*
 * Checks whether the Dropbox service described by a ServiceApiResource accepts a real login, and
 * builds a coloured description of the stored API data for display. check() rejects a missing
 * resource or an empty special URI before any network work. It then builds a SourceDropbox limited
 * to images and runs logout, login and logout in that order, blocking on each step.
 * getDescription() builds a headline from the optional key account and client id, and
 * enrichInfoWithApiData appends one line per API field, green where the field is present and red
 * where it is missing.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import de.brilaro.cewe.applib.core.sources.SourceDropbox;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.abstractions.dao.DTMimeType;

class ConstraintServiceDropbox implements CheckConstraint {
    private ServiceApiResource mServiceApiResources;
    private Context mContext;
    /**
     * Optional values; when one is absent, the description prints a default placeholder text in
     * place of a number.
     */
    private Optional<Integer> mKeyaccount;
    private Optional<Integer> mClientId;

    ConstraintServiceDropbox(ServiceApiResource serviceApiResources, Context context, Optional<Integer> keyaccount, Optional<Integer> clientId) {
        mServiceApiResources = serviceApiResources;
        mContext = context;
        mKeyaccount = keyaccount;
        mClientId = clientId;
    }

    /**
     * Each await blocks the caller until that step finishes, so the result is known when the
     * method returns. Only OK or PROBLEM is ever returned; this check never reports FATAL.
     */
    @Override
    public CheckConstraint.CheckResult check() {

        if(mServiceApiResources == null) {
            return CheckResult.PROBLEM;
        }

        // nur wenn wir eine specialuri haben, kann der service überhaupt nutzbar sein
        if(mServiceApiResources.getSpecialUri() == null || mServiceApiResources.getSpecialUri().isEmpty()) {
            return CheckResult.PROBLEM;
        }

        SourceDropbox sourceDropBox = new SourceDropbox(mContext, mServiceApiResources);
        sourceDropBox.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
        // The logout before login keeps the check from starting with an already signed-in source.
        // The logout after login leaves no session behind from the check.
        sourceDropBox.logout(UIController.getInstance(mContext)).await();
        // Only this result decides the outcome; the results of both logouts are discarded.
        Result<None, AsyncErr> asyncErrs = sourceDropBox.login(UIController.getInstance(mContext)).await();
        sourceDropBox.logout(UIController.getInstance(mContext)).await();

        if(asyncErrs.isOk()) {
            return CheckResult.OK;
        } else {
            return CheckResult.PROBLEM;
        }
    }

    @Override
    public SpannableStringBuilder getDescription() {
        // Example: a key account of 12 and no client id give "Dropbox-Token für Keyaccount (12)
        // \nund ClientId (App-Default-ClientId) funktioniert".
        String info = "Dropbox-Token für Keyaccount (" + ((mKeyaccount.isPresent()) ? mKeyaccount.get().toString() : "App-Default-Keyaccount") + ") \n"
                            + "und ClientId (" + ((mClientId.isPresent()) ? mClientId.get().toString() : "App-Default-ClientId") + ") funktioniert";

        return enrichInfoWithApiData(info);
    }

    /**
     * Appends lines to the base message. A present key or secret is shown decrypted through
     * OAuthUtils.decrypt in dark green (0,100,0); a missing one is shown as "fehlt!" in red
     * (205,51,51). Each span covers the whole appended line.
     */
    private SpannableStringBuilder enrichInfoWithApiData(String baseMessage) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(baseMessage);

        if (mServiceApiResources != null) {

            if(mServiceApiResources.getApiKey() != null) {
                SpannableString info = new SpannableString("\n- Api-Key: " + OAuthUtils.decrypt(mServiceApiResources.getApiKey()));
                info.setSpan(new ForegroundColorSpan(Color.rgb(0,100,0)), 0, info.length(), 0);
                ssb.append(info);
            } else {
                SpannableString info = new SpannableString("\n- Api-Key: fehlt!");
                info.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, info.length(), 0);
                ssb.append(info);
            }

            if(mServiceApiResources.getApiSecret() != null) {
                SpannableString info = new SpannableString("\n- Api-Secret: " + OAuthUtils.decrypt(mServiceApiResources.getApiSecret()));
                info.setSpan(new ForegroundColorSpan(Color.rgb(0,100,0)), 0, info.length(), 0);
                ssb.append(info);
            } else {
                SpannableString info = new SpannableString("\n- Api-Secret: fehlt!");
                info.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, info.length(), 0);
                ssb.append(info);
            }

            // Unlike check(), only null counts as missing here, so an empty special URI is still
            // printed in green.
            if(mServiceApiResources.getSpecialUri() != null) {
                SpannableString info = new SpannableString("\n- Special-Uri: " + mServiceApiResources.getSpecialUri() );
                info.setSpan(new ForegroundColorSpan(Color.rgb(0,100,0)), 0, info.length(), 0);
                ssb.append(info);
            } else {
                SpannableString info = new SpannableString("\n- Special-Uri: fehlt!");
                info.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, info.length(), 0);
                ssb.append(info);
            }

            // The API and login URLs are uncoloured and are skipped without a "fehlt!" line when
            // null.
            if(mServiceApiResources.getApiUrl() != null) {
                ssb.append(new SpannableString("\n- Api-Uri: " + mServiceApiResources.getApiUrl()));
            }
            if(mServiceApiResources.getLoginUrl() != null) {
                ssb.append(new SpannableString("\n- Login-Uri: " + mServiceApiResources.getLoginUrl()));
            }


        } else {
            // With no resource at all, this single red line is the only detail added.
            SpannableString info = new SpannableString("\n- Keine Daten bei XTCI hinterlegt");
            info.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, info.length(), 0);
            ssb.append(info);
        }
        return ssb;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
