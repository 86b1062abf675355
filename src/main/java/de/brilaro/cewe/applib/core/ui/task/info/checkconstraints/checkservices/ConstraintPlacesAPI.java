/*
 * Tests whether the Google Places GEO_DATA_API can be used: it builds a GoogleApiClient, connects
 * while blocking, sends one autocomplete query and rates the reply's status code. Both the connect
 * and the query block the calling thread, so check() must run off the main thread, as
 * ConstraintValidator.validate does. The description text is the same for every outcome.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.text.SpannableStringBuilder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;

class ConstraintPlacesAPI implements CheckConstraint {

    UIController mController;

    ConstraintPlacesAPI(UIController controler){
        mController = controler;
    }

    @Override
    public CheckResult check() {
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(mController.getContext())
                .addApi(Places.GEO_DATA_API)
                .build();
        // Blocks until the client is connected or has failed; a failed connection gives PROBLEM
        // without any query.
        ConnectionResult pResult = mGoogleApiClient.blockingConnect();

        if (!pResult.isSuccess())
            return CheckResult.PROBLEM;

        // Query text and bounds are fixed values; only the status of the reply is read, never the
        // predictions. await() blocks until the reply arrives.
        AutocompletePredictionBuffer autocomplete = Places.GeoDataApi.getAutocompletePredictions(
                mGoogleApiClient, "123", new LatLngBounds(new LatLng(2, 2), new LatLng(2, 2)),
                null)
                .await();

        // Nur der Statuscode 9008 gilt als Problem, andere Antworten als OK
        if (autocomplete.getStatus().getStatusCode() == 9008) {
            return CheckConstraint.CheckResult.PROBLEM;
        }
        return CheckConstraint.CheckResult.OK;
    }

    @Override
    public SpannableStringBuilder getDescription() {
        return new SpannableStringBuilder("Places-API-Key funktioniert");
    }

    @Override
    public String getTitle() {
        return null; //Not required
    }
}
