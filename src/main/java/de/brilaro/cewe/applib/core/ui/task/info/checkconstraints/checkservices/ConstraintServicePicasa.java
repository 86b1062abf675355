/*
 * Checks the Google Fotos (Picasa) service configuration by asking its data source to validate the
 * decrypted API key and secret, and describes the stored API data in colour. check() first rejects
 * a missing resource or an empty special URI, then builds a SourcePicasa limited to images. It
 * runs the validation on a background task while the caller blocks on await. Inside that task, a
 * transaction on DataSourcePicasa looks up the DSApiDataValidation abstraction; a boolean answer
 * maps to OK or PROBLEM, and any error maps to FATAL. The description part builds the same
 * colour-coded API lines as the Dropbox check, under its own headline.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import de.brilaro.cewe.applib.core.sources.SourcePicasa;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.ds.picasa.DataSourcePicasa;

import java.util.HashMap;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.ds.DSApiDataValidation;

class ConstraintServicePicasa implements CheckConstraint {
    private ServiceApiResource mServiceApiResources;
    private Context mContext;
    private Optional<Integer> mKeyaccount;
    private Optional<Integer> mClientId;

    ConstraintServicePicasa(ServiceApiResource serviceApiResources, Context context, Optional<Integer> keyaccount, Optional<Integer> clientId) {
        mServiceApiResources = serviceApiResources;
        mContext = context;
        mKeyaccount = keyaccount;
        mClientId = clientId;
    }

    /**
     * Three outcomes are possible. The precondition failures return PROBLEM, not FATAL; FATAL is
     * reserved for an error result from the validation task.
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

        // Only the data source of this source object is used below; no login or logout is
        // performed.
        SourcePicasa sourcePicasa = new SourcePicasa(mContext, mServiceApiResources);
        sourcePicasa.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));

        // validate the api data in the background
        Result hasLogin = Task.create(Exec.inBackground(), () -> {
            // The value returned from the transaction becomes the task's result. Because hasLogin
            // is a raw Result, its value is cast to Boolean further down.
            DataSourcePicasa picasaDataSource = sourcePicasa.getDataSource();
            return picasaDataSource.execute(DataSource.IsolationLevel.Default, tx -> {
                // The abstraction is looked up twice, once to test availability and once to fetch
                // it.
                if (tx.getAbstraction(DSApiDataValidation.class).isOk()) {
                    DSApiDataValidation apiDataValidationAbstract = tx.getAbstraction(DSApiDataValidation.class).get();
                    // The empty map passes no extra parameters to the validation.
                    return apiDataValidationAbstract.checkApiData(OAuthUtils.decrypt(mServiceApiResources.getApiKey()),
                            OAuthUtils.decrypt(mServiceApiResources.getApiSecret()), new HashMap<>());

                } else {
                    // This error result leads to FATAL in the mapping below.
                    return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
                }
            });
        }).await();

        // Worked mapping: Ok(true) gives OK, Ok(false) gives PROBLEM, and any Err, such as
        // AbstractionNotAvailable, gives FATAL.
        if(hasLogin.isOk() && (Boolean) hasLogin.get()) {
            return CheckResult.OK;
        } else if (hasLogin.isOk() && !((Boolean) hasLogin.get())) {
            return CheckResult.PROBLEM;
        } else {
            return CheckResult.FATAL;
        }
    }

    @Override
    public SpannableStringBuilder getDescription() {
        // Example: no key account and a client id of 7 give "Google Fotos-Token für Keyaccount
        // (App-Default-Keyaccount) \nund ClientId (7) funktioniert".
        String info = "Google Fotos-Token für Keyaccount (" + ((mKeyaccount.isPresent()) ? mKeyaccount.get().toString() : "App-Default-Keyaccount") + ") \n"
                + "und ClientId (" + ((mClientId.isPresent()) ? mClientId.get().toString() : "App-Default-ClientId") + ") funktioniert";

        return enrichInfoWithApiData(info);

    }

    /**
     * Key and secret are shown decrypted in green when present and as red "fehlt!" lines when
     * null. The URLs are appended uncoloured only when non-null.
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

            // Only null counts as missing here; an empty special URI, which check() rejects, is
            // still printed in green.
            if(mServiceApiResources.getSpecialUri() != null) {
                SpannableString info = new SpannableString("\n- Special-Uri: " + mServiceApiResources.getSpecialUri() );
                info.setSpan(new ForegroundColorSpan(Color.rgb(0,100,0)), 0, info.length(), 0);
                ssb.append(info);
            } else {
                SpannableString info = new SpannableString("\n- Special-Uri: fehlt!");
                info.setSpan(new ForegroundColorSpan(Color.rgb(205,51,51)), 0, info.length(), 0);
                ssb.append(info);
            }

            if(mServiceApiResources.getApiUrl() != null) {
                ssb.append(new SpannableString("\n- Api-Uri: " + mServiceApiResources.getApiUrl()));
            }
            if(mServiceApiResources.getLoginUrl() != null) {
                ssb.append(new SpannableString("\n- Login-Uri: " + mServiceApiResources.getLoginUrl()));
            }


        } else {
            // With no resource, this red line is the only detail appended.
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
