/*
 * List adapter for a store search: each search merges the stores handed in earlier with those
 * fetched from the order server on a forked task, filters them, measures their distance to a
 * center point and, inside main.run, replaces the list and notifies observers. The center comes
 * from the device position, a Places id or the caller. The adapter also keeps a point picked on
 * the map and flags that tell whether a search has finished and whether it found nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.PostFutureCallback;

import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.Procedure;

/**
 * The stores found for a query, nearest to the point of interest first. The stores searched are
 * those the order server of the query's settings names, and the ones handed in by
 * {@link #setJPEGMetaLocations}; a locale keeps only the stores of its country, a printer query
 * only the stores with a printer on site.
 */
public class AdapterLocationSearch extends BaseAdapter
{
    /**
     * 300000 ms and 30000 ms, handed to Locatiety.getLocation in search(Context, LocationQuery).
     */
    private static final long MAX_LOCATION_AGE_MS = 5 * 60 * 1000L;
    private static final long LOCATION_TIMEOUT_MS = 30 * 1000L;

    private final Context mContext;
    @Nullable
    private final Locale mLocale;
    /**
     * Stores from setJPEGMetaLocations; every search starts from a copy of them.
     */
    private final List<StoreLocation> mKnownStores = new ArrayList<>();
    /**
     * Replaced as a whole after each search, never changed in place, and read by the adapter
     * methods.
     */
    private List<LocationItem> mItems = new ArrayList<>();
    @Nullable
    private LatLng mPointOfInterest;
    @Nullable
    private LatLng mCustomPickedPoint;
    private boolean mFirstRequestFinished;
    private boolean mValidSearchWithoutResult;

    public AdapterLocationSearch(Context context, @Nullable Locale locale)
    {
        mContext = context;
        mLocale = locale;
    }

    /**
     * Searches around the device's position; without a position, the stores are listed unsorted.
     */
    public void search(Context context, final LocationQuery query)
    {
        Locatiety.getLocation(context, MAX_LOCATION_AGE_MS, LOCATION_TIMEOUT_MS).addCallback(new PostFutureCallback<Location>()
        {
            @Override
            protected void onCompleted(Location location)
            {
                search(query, new LatLng(location.getLatitude(), location.getLongitude()));
            }

            @Override
            protected void onFailed(Throwable throwable)
            {
                LoggerFactory.getLogger(getClass()).warn("no position for the store search", throwable);
                // Without a position the search still runs with a null center, so stores are
                // listed in merge order and without distances.
                search(query, (LatLng) null);
            }
        });
    }

    /**
     * Searches around the place of the given Places id.
     */
    public void search(GoogleApiClient client, final LocationQuery query, String placeId)
    {
        // If the place cannot be resolved, no search runs and the observers are not notified.
        resolvePlace(client, placeId, latLng -> search(query, latLng));
    }

    /**
     * Searches around the given point (null: no point, no order) and tells the observers.
     */
    public void search(LocationQuery query, @Nullable LatLng center)
    {
        // Copied at call time, so a later setJPEGMetaLocations does not change a search already
        // running; the server's stores are appended after these.
        List<StoreLocation> stores = new ArrayList<>(mKnownStores);
        // A one-element array because the lambda can only capture effectively final locals; it is
        // written by the forked task and read in main.run.
        final boolean[] serverFailed = new boolean[1];
        Forked.fork(() ->
        {
            try
            {
                // The third argument is true only for a PRINTERS query.
                stores.addAll(new XTCIImpl().getStores(query.getConfig().getXTCIServerData(), query.getConfig().getXTCIClientData(),
                                                       query.getKind() == LocationQuery.Kind.PRINTERS));
            }
            catch (XTCIException e)
            {
                LoggerFactory.getLogger(getClass()).warn("cannot get the stores of the order server", e);
                // On failure the known stores alone are shown, and the failure keeps the no-result
                // flag false.
                serverFailed[0] = true;
            }
            main.run(() ->
            {
                mPointOfInterest = center;
                List<LocationItem> items = new ArrayList<>();
                for (StoreLocation store : stores)
                {
                    if (matches(query, store))
                    {
                        items.add(new LocationItem(store, distanceTo(center, store)));
                    }
                }
                // Without a center every distance is Float.MAX_VALUE, so sorting would change
                // nothing and is skipped.
                if (center != null)
                {
                    Collections.sort(items, new Comparator<LocationItem>()
                    {
                        @Override
                        public int compare(LocationItem a, LocationItem b)
                        {
                            return Float.compare(a.mDistanceMeters, b.mDistanceMeters);
                        }
                    });
                }
                mItems = items;
                mFirstRequestFinished = true;
                // Example: the server returns three stores, all in another country, so none passes
                // and the flag is true; if the server call failed and no known stores exist, the
                // list is also empty but the flag stays false.
                mValidSearchWithoutResult = items.isEmpty() && !serverFailed[0];
                // ViewLocationFinderSimpleList's data set observer reacts to this.
                notifyDataSetChanged();
            });
        });
    }

    private boolean matches(LocationQuery query, StoreLocation store)
    {
        // Stores without coordinates are dropped here, which lets distanceTo read them without
        // null checks.
        if (store.getLatitude() == null || store.getLongitude() == null)
        {
            return false;
        }
        if (query.getKind() == LocationQuery.Kind.PRINTERS && store.getOnSitePrinter() == null)
        {
            return false;
        }
        // A store passes when there is no locale, the locale has no country, the store has no
        // country, or the codes match ignoring case; a locale with country DE keeps a store whose
        // country is de.
        return mLocale == null || mLocale.getCountry().isEmpty() || store.getIsoCountry() == null
               || mLocale.getCountry().equalsIgnoreCase(store.getIsoCountry().getValue());
    }

    private static float distanceTo(@Nullable LatLng center, StoreLocation store)
    {
        if (center == null)
        {
            // Float.MAX_VALUE marks an unknown distance; getView leaves the distance out for it.
            return Float.MAX_VALUE;
        }
        float[] result = new float[1];
        // Location.distanceBetween writes the distance in meters into result[0].
        Location.distanceBetween(center.latitude, center.longitude,
                                 store.getLatitude().getValue(), store.getLongitude().getValue(), result);
        return result[0];
    }

    /**
     * Resolves the place, makes it the picked point and lets the finder put its marker there.
     */
    public void getLatLngForPlaceId(GoogleApiClient client, String placeId, final ViewLocationFinderGoogleMap finder)
    {
        resolvePlace(client, placeId, latLng ->
        {
            // The point is stored before the finder is told, so it is already available through
            // getLatLngForCustomPickedPoint when setMarkerForPlaceId runs.
            setLatLngForCustomPickedPoint(latLng);
            finder.setMarkerForPlaceId();
        });
    }

    /**
     * Calls back on the main thread only if the place was found.
     */
    private void resolvePlace(GoogleApiClient client, String placeId, final Procedure<LatLng> onFound)
    {
        Places.GeoDataApi.getPlaceById(client, placeId).setResultCallback(places ->
        {
            try
            {
                if (places.getStatus().isSuccess() && places.getCount() > 0)
                {
                    // The coordinates are read out before the buffer is released in the finally
                    // block, and onFound runs later inside main.run.
                    final LatLng latLng = places.get(0).getLatLng();
                    main.run(() -> onFound.apply(latLng));
                }
                else
                {
                    LoggerFactory.getLogger(AdapterLocationSearch.class).warn("place {} not found: {}", placeId, places.getStatus());
                }
            }
            finally
            {
                // The buffer is released on both paths, found or not.
                places.release();
            }
        });
    }

    public void setJPEGMetaLocations(List<StoreLocation> locations)
    {
        // Replaces the earlier list; it only takes effect for the next search.
        mKnownStores.clear();
        mKnownStores.addAll(locations);
    }

    public void setLatLngForCustomPickedPoint(LatLng latLng)
    {
        mCustomPickedPoint = latLng;
    }

    @Nullable
    public LatLng getLatLngForCustomPickedPoint()
    {
        return mCustomPickedPoint;
    }

    @Nullable
    public LatLng getLastKnownPointOfInterest()
    {
        return mPointOfInterest;
    }

    public boolean hasFirstRequestFinished()
    {
        return mFirstRequestFinished;
    }

    /**
     * @return true if the last search is done, got the order server's stores and found no store
     */
    public boolean hasFinishedValidSearchWithoutResult()
    {
        return mValidSearchWithoutResult;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public LocationItem getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        LocationItem item = getItem(position);
        StoreLocation store = item.getStoreLocation();
        ((TextView) row.findViewById(android.R.id.text1)).setText(text(store.getName() == null ? null : store.getName().getValue()));
        StringBuilder address = new StringBuilder();
        address.append(text(store.getStreet() == null ? null : store.getStreet().getValue())).append(", ")
               .append(text(store.getZip() == null ? null : store.getZip().getValue())).append(' ')
               .append(text(store.getCity() == null ? null : store.getCity().getValue()));
        if (item.mDistanceMeters != Float.MAX_VALUE)
        {
            // Example: 1234.5 m gives 1.2 km, formatted with the default locale, so a German
            // device shows 1,2.
            address.append(String.format(Locale.getDefault(), " (%.1f km)", item.mDistanceMeters / 1000f));
        }
        ((TextView) row.findViewById(android.R.id.text2)).setText(address.toString().trim());
        return row;
    }

    private static String text(@Nullable String value)
    {
        // Turns a missing field into an empty string so a missing part leaves a gap instead of the
        // text null.
        return value == null ? "" : value;
    }

    /**
     * One store found, with its distance to the point of interest.
     */
    public static final class LocationItem
    {
        private final StoreLocation mStore;
        private final float mDistanceMeters;

        LocationItem(StoreLocation store, float distanceMeters)
        {
            mStore = store;
            mDistanceMeters = distanceMeters;
        }

        public StoreLocation getStoreLocation()
        {
            return mStore;
        }
    }
}
