/*
 * Checks whether the ServiceApiResource credentials are accepted for SourceAmazonCloudDrive by
 * asking the data source's DSApiDataValidation abstraction to validate the decrypted key and
 * secret with a read scope. A null resource or a null or empty special URI gives PROBLEM before
 * any request. A validation result of true gives OK, false gives PROBLEM, and any error gives
 * FATAL. getDescription does not depend on check(): it names the key account and client id and
 * lists each API field, green when present and red when missing.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import de.brilaro.acd.ACDClient;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.sources.SourceAmazonCloudDrive;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.ds.acd.DataSourceACD;

import java.util.HashMap;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.ds.DSApiDataValidation;

class ConstraintServiceACD implements CheckConstraint {

    private Context mContext;
    private ServiceApiResource mServiceApiResources;
    /**
     * Only used for the description; when absent, a default placeholder text is shown instead of
     * the number.
     */
    private Optional<Integer> mKeyaccount;
    private Optional<Integer> mClientId;

    ConstraintServiceACD(ServiceApiResource serviceApiResources, Context context, Optional<Integer> keyaccount, Optional<Integer> clientId){
        mServiceApiResources = serviceApiResources;
        mContext = context;
        mKeyaccount = keyaccount;
        mClientId = clientId;
    }

    @Override
    public CheckResult check() {
        // Both early returns avoid building a source from incomplete data.
        if (mServiceApiResources == null)
            return CheckConstraint.CheckResult.PROBLEM;

        if (mServiceApiResources.getSpecialUri() == null || mServiceApiResources.getSpecialUri().isEmpty())
            return CheckConstraint.CheckResult.PROBLEM;

        // The customization flag decides both how the source is built and which scope is requested
        // below.
        final CWMCustomization customization = UIController.getInstance(mContext).getCEWE().getModule(CWMCustomization.class);
        final boolean custPixum = customization.isCustPixum();

        SourceAmazonCloudDrive source = new SourceAmazonCloudDrive(mContext, mServiceApiResources, custPixum);
        source.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));

        // The task runs on a background executor, but await() blocks the calling thread until it
        // ends, so check() as a whole is blocking.
        final Result<Boolean, DSErr> result = Task.create(Exec.inBackground(), () -> {  //Prüft die API-Daten direkt über die Datenquelle mit gesetztem Scope.
            DataSourceACD dataSourceACD = source.getDataSource();
            // The lambda runs inside one data source transaction at default isolation; its Result
            // is passed on unchanged.
            @SuppressWarnings("unchecked") Result<Boolean, DSErr> result1 = dataSourceACD.execute(DataSource.IsolationLevel.Default, transaction -> {
                final Result<DSApiDataValidation, DSErr> dsAPIDataValidation = transaction.getAbstraction(DSApiDataValidation.class);
                if (dsAPIDataValidation.isOk()) {
                    HashMap<String, String> dsAPIDataFields = new HashMap<>();
                    // With the flag set the image-only read scope is requested, otherwise the
                    // general read scope.
                    if (custPixum)
                        dsAPIDataFields.put("scope", ACDClient.Scope.CLOUDDRIVE_READ_IMAGE.getId());
                    else
                        dsAPIDataFields.put("scope", ACDClient.Scope.CLOUDDRIVE_READ.getId());
                    // Key and secret are stored encrypted and are decrypted with OAuthUtils just
                    // before validation.
                    return dsAPIDataValidation.get().checkApiData(OAuthUtils.decrypt(mServiceApiResources.getApiKey()), OAuthUtils.decrypt(mServiceApiResources.getApiSecret()), dsAPIDataFields);
                } else {
                    // This error path ends up as FATAL in check().
                    return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
                }
            });

            return result1;
        }).await();

        // Example: Ok(true) gives OK, Ok(false) gives PROBLEM, and an Err, for instance a missing
        // abstraction, falls through to FATAL.
        if (result.isOk() && result.get() )
            return CheckConstraint.CheckResult.OK;
        else if (result.isOk() && !result.get() )
            return CheckConstraint.CheckResult.PROBLEM;
        //Anmeldeversuch gescheitert
        return CheckConstraint.CheckResult.FATAL;

    }

    @Override
    public SpannableStringBuilder getDescription() {
        // Example: key account absent and client id 5 give "...Keyaccount (App-Default-Keyaccount)
        // \nund ClientId (5) funktioniert", followed by the field lines.
        return enrichInfoWithApiData("ACD-Token für Keyaccount ("+ (mKeyaccount.isPresent() ? mKeyaccount.get().toString() : "App-Default-Keyaccount")
                                   + ") \nund ClientId ("+ (mClientId.isPresent() ? mClientId.get().toString() : "App-Default-ClientId") +") funktioniert");
    }

    /**
     * Appends one line per field to the title. Key, secret and special URI are coloured green with
     * their value when set and red with "fehlt!" when null. API URL and login URL are appended
     * uncoloured, and only when set. A null resource gives a single red line instead.
     */
    private SpannableStringBuilder enrichInfoWithApiData(String title){
        SpannableStringBuilder description = new SpannableStringBuilder();
        description.append(title);
        if (mServiceApiResources != null) {
            if (mServiceApiResources.getApiKey() != null) {
                // The key is shown decrypted, in the same form that check() sends.
                SpannableString span1 = new SpannableString("\n- Api-Key: " + OAuthUtils.decrypt(mServiceApiResources.getApiKey()));
                span1.setSpan(new ForegroundColorSpan(Color.rgb(0,100,0)), 0, span1.length(), 0);
                description.append(span1);
            } else {
                SpannableString span1 = new SpannableString("\n- Api-Key: fehlt!");
                span1.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, span1.length(), 0);
                description.append(span1);
            }

            if (mServiceApiResources.getApiSecret() != null) {
                SpannableString span1 = new SpannableString("\n- Api-Secret: " + OAuthUtils.decrypt(mServiceApiResources.getApiSecret()));
                span1.setSpan(new ForegroundColorSpan(Color.rgb(0, 100, 0)), 0, span1.length(), 0);
                description.append(span1);
            } else {
                SpannableString span1 = new SpannableString("\n- Api-Secret: fehlt!");
                span1.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, span1.length(), 0);
                description.append(span1);
            }

            // Only null counts as missing here, while check() also fails an empty URI; an empty
            // URI is listed in green with no value.
            if (mServiceApiResources.getSpecialUri() != null){
                SpannableString span1 = new SpannableString("\n- Special-Uri: " + mServiceApiResources.getSpecialUri());
                span1.setSpan(new ForegroundColorSpan(Color.rgb(0,100,0)), 0, span1.length(), 0);
                description.append(span1);
            }
            else{
                SpannableString span1 = new SpannableString("\n- Special-Uri: fehlt!");
                span1.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, span1.length(), 0);
                description.append(span1);
            }

            // Without a span, these lines keep the TextView's default colour.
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
