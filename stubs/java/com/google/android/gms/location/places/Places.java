// Stand-in for Google Places (play-services-places is not served here): the client connects without a service and every query finds nothing.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Places
{
   private static final Api.ClientKey<PlacesClient> CLIENT_KEY = new Api.ClientKey<>();

   public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
         new Api.AbstractClientBuilder<PlacesClient, Api.ApiOptions.NoOptions>()
         {
            @Override
            public PlacesClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener)
            {
               return new PlacesClient(looper, callbacks);
            }
         }, CLIENT_KEY);

   /**
    * Answers every query at once with an empty, successful buffer.
    */
   public static final GeoDataApi GeoDataApi = (client, query, bounds, filter) ->
         PendingResults.immediatePendingResult(new AutocompletePredictionBuffer());

   private Places()
   {
   }

   /**
    * Lookups of places, as far as the app calls them.
    */
   public interface GeoDataApi
   {
      PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                           LatLngBounds bounds, AutocompleteFilter filter);

      /**
       * Finds no place, as no Places service is at hand.
       */
      default PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds)
      {
         return PendingResults.immediatePendingResult(new PlaceBuffer());
      }
   }

   /**
    * Connects without binding a service: the binding and then the connection are reported on the
    * client's looper, as the GoogleApiClient requires.
    */
   private static final class PlacesClient implements Api.Client
   {
      private final Handler mHandler;
      private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;
      private volatile boolean mConnected;

      PlacesClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks)
      {
         mHandler = new Handler(looper);
         mConnectionCallbacks = connectionCallbacks;
      }

      @Override
      public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks)
      {
         mHandler.post(() -> {
            mConnected = true;
            callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
         });
      }

      @Override
      public void disconnect()
      {
         mConnected = false;
      }

      @Override
      public boolean isConnected()
      {
         return mConnected;
      }

      @Override
      public boolean isConnecting()
      {
         return false;
      }

      @Override
      public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes)
      {
         mHandler.post(() -> mConnectionCallbacks.onConnected(null));
      }

      @Override
      public boolean requiresSignIn()
      {
         return false;
      }

      @Override
      public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks)
      {
         callbacks.onSignOutComplete();
      }

      @Override
      public boolean requiresAccount()
      {
         return false;
      }

      @Override
      public boolean requiresGooglePlayServices()
      {
         return false;
      }

      @Override
      public boolean providesSignIn()
      {
         return false;
      }

      @Override
      public Intent getSignInIntent()
      {
         return null;
      }

      @Override
      public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
      {
      }

      @Override
      public IBinder getServiceBrokerBinder()
      {
         return null;
      }

      @Override
      public Feature[] getRequiredFeatures()
      {
         return new Feature[0];
      }

      @Override
      public String getEndpointPackageName()
      {
         return "com.google.android.gms";
      }

      @Override
      public int getMinApkVersion()
      {
         return 0;
      }

      @Override
      public Feature[] getAvailableFeatures()
      {
         return new Feature[0];
      }
   }
}
